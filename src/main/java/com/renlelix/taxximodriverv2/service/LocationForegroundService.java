/*
 * Runs as a foreground service that keeps fused location updates coming and reports the driver's
 * position to the server. onCreate shows the ongoing notification and builds the request from
 * LocationUtils. It then registers a callback that stores each fix in lastLocation and broadcasts
 * it locally, and schedules a Handler loop. Every 15 s that loop requests updates again if the
 * earlier request failed, then calls sendPosition. sendPosition adds the active order and route
 * figures from preferences, saves the fix locally and posts it through Retrofit. onDestroy cancels
 * both the loop and the location updates.
 */
package com.renlelix.taxximodriverv2.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.renlelix.taxximodriverv2.MyApplication;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.BroadcastTypeEnum;
import com.renlelix.taxximodriverv2.model.dto.InitPosition;
import com.renlelix.taxximodriverv2.model.dto.position.DriverActualPositionDto;
import com.renlelix.taxximodriverv2.networking.IPositionService;
import com.renlelix.taxximodriverv2.networking.RetrofitClientInstance;

import java.time.ZonedDateTime;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationForegroundService extends Service implements View.OnClickListener {

    /**
     * The same string names the channel in createNotificationChannel and in the notification
     * builder. If the two differ, the foreground notification points at a channel that does not
     * exist.
     */
    public static final String CHANNEL_ID = "foreground_taxximo_gps";

    private Handler handler_send_driver_position;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback locationCallback;
    private final IPositionService positionService = RetrofitClientInstance.getRetrofitInstance().create(IPositionService.class);

    /**
     * Written by the location callback and read by sendPosition, both on the main thread. It stays
     * null until the first fix arrives, so nothing is sent or saved before then.
     */
    private Location lastLocation;

    /**
     * Set to this service in onCreate, before the loop's first run, which uses it to rebuild the
     * client.
     */
    private Context ctx;

    /**
     * Self-rescheduling loop: the first run is 3 s after onCreate, then every 15 s until onDestroy
     * removes it. It rebuilds the client only when the field is null, as a refused request for
     * updates leaves it.
     */
    private Runnable runnable_send_driver_position = new Runnable() {

        public void run() {
            if(mFusedLocationClient == null){
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
                try {
                    // Looper.myLooper() is the main looper here, because the Handler that runs
                    // this loop was created on the main thread in onCreate.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
                }catch (Exception e){
                    // not granted yet: the next run asks again
                    mFusedLocationClient = null;
                }
            }

            sendPosition();

            // Posting again at the end means the 15 s gap counts from the end of this run, not
            // from its start.
            handler_send_driver_position.postDelayed(this, 15000L);
        }
    };

    /**
     * Each start call goes foreground again, which keeps the notification in place. START_STICKY
     * asks the system to recreate the service if it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startCustomForeground();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground comes first, before any location or network work is set up.
        startCustomForeground();

        ctx = this;
        mLocationRequest = LocationUtils.getLocationRequest();

        // The null check keeps a second loop from being scheduled on the same instance.
        if (handler_send_driver_position == null) {
            handler_send_driver_position = new Handler();
            handler_send_driver_position.postDelayed(runnable_send_driver_position, 3000);
        }

        // The callback is assigned here, synchronously, before the request below and well before
        // the loop's first run 3 s later, which also passes it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                // A result can hold several fixes; only the newest one is kept.
                lastLocation = locationResult.getLastLocation();

                // The broadcast action is the enum constant's name, and the Location travels under
                // the "location" extra.
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_NEW_MY_LOCATION.name());

                intent.putExtra("location", lastLocation);

                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);
            }
        };

        // Updates are delivered on the main looper, the same thread that runs the loop, so the two
        // never touch lastLocation at the same time.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
        }catch (Exception e){
            //user didn't grant permissions; the position loop asks again
            mFusedLocationClient = null;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Start-only service: returning null lets no component bind to it.
        return null;
    }

    /**
     * Posts the ongoing notification under id 99 and makes the service foreground. A later call
     * with the same id updates that notification instead of adding a second one.
     */
    private void startCustomForeground() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager);
        final android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Taxximo")
                .setContentText("GPS activated and Data sync to server")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFAULT)
                .setOngoing(true)
                .build();

        // From API 29 the foreground type comes from the manifest declaration; below that, 0 is
        // passed.
        ServiceCompat.startForeground(
                /* service = */ this,
                /* notificationId = */ 99,
                /* notification = */ notification,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST : 0
        );
    }

    /**
     * The constructor sets IMPORTANCE_HIGH, but setImportance replaces it before registration, so
     * the channel is created at IMPORTANCE_LOW. Android keeps the settings of a channel that
     * already exists, so repeated calls from each start reuse it.
     */
    private void createNotificationChannel(final NotificationManager notificationManager) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Taxximo GPS", NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);

    }

    @Override
    public void onClick(View v) {

    }

    private void sendPosition() {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        // With no signed-in user nothing is sent, and the saved last location is not updated
        // either.
        if (auth == null || auth.getCurrentUser() == null) return;

        if (lastLocation == null) return;

        // The order id and the route figures are read separately, so the route values can be null
        // even when an order id is present.
        final UUID actualOrderId = MyApplication.getInstance().getMyPreferenceManager().getObject("actualOrderId", null,
                UUID.class);

        final Integer routeDistance = MyApplication.getInstance().getMyPreferenceManager().getObject("routeDistance", null,
                Integer.class);

        final Integer routeDuration = MyApplication.getInstance().getMyPreferenceManager().getObject("routeDuration", null,
                Integer.class);

        final DriverActualPositionDto dto = DriverActualPositionDto.builder()
                .latitude(lastLocation.getLatitude())
                .longitude(lastLocation.getLongitude())
                .bearing(lastLocation.getBearing())
                .recordedAt(ZonedDateTime.now())
                .accuracy((int) lastLocation.getAccuracy())
                .speed((double) lastLocation.getSpeed())
                .build();

        // Without an active order, the dto is sent with orderId, duration and distance left unset.
        if (actualOrderId != null) {
            dto.setOrderId(actualOrderId);
            dto.setDuration(routeDuration);
            dto.setDistance(routeDistance);
        }

        // The fix is saved before the request is made, so it is stored whatever the network
        // outcome.
        saveLastLocation();


        // The reply is not used: success, error status and failure are all ignored. The next run
        // sends a newer fix rather than repeating this one.
        positionService.updateActualPosition(dto).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }

        });
    }

    @Override
    public void onDestroy() {
        if (handler_send_driver_position != null)
            handler_send_driver_position.removeCallbacks(runnable_send_driver_position);

        // The client is null when the last request was refused, and then there are no updates to
        // remove.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(locationCallback);

        stopSelf();
        super.onDestroy();
    }


    /**
     * Stores the latitude and longitude of lastLocation under "lastLocation", together with the
     * constant 18.5 as the third argument.
     */
    private void saveLastLocation() {

        if (lastLocation == null) return;

        final InitPosition initPosition = new InitPosition(lastLocation.getLatitude(), lastLocation.getLongitude(), 18.5);

        MyApplication.getInstance().getMyPreferenceManager()
                .saveData("lastLocation", initPosition);
    }
}
