/*
 * Receives push messages, picks a branch by the data field fcmMessageType and forwards each
 * message to in-app receivers through a local broadcast. The payload data is mapped to DTOs by a
 * Jackson ObjectMapper that ignores unknown keys and reads java.time values. A process lifecycle
 * observer, added in onCreate and removed in onDestroy, tracks whether the app is in the
 * foreground. When it is not, the service also posts a system notification that opens the app's
 * launch activity. No notification is posted when POST_NOTIFICATIONS is not granted.
 */
package com.renlelix.taxximodriverv2.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renlelix.taxximodriverv2.R;
import com.renlelix.taxximodriverv2.enums.BroadcastTypeEnum;
import com.renlelix.taxximodriverv2.enums.FcmMessageTypeEnum;
import com.renlelix.taxximodriverv2.model.dto.message.MessageDispDriverDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessageOrderDto;
import com.renlelix.taxximodriverv2.model.dto.message.MessagePublicDto;
import com.renlelix.taxximodriverv2.model.dto.order.NewOrderDto;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements LifecycleObserver {

    private final static String TAG = "MyFirebaseMessagingService";

    /**
     * Set by the lifecycle callbacks below and read for each message. It is false until ON_START
     * is observed.
     */
    private boolean isAppInForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        // Adding an observer brings it up to the process's current state, so if the app is already
        // visible, onForegroundStart runs during this call.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * ON_START arrives when the app's first activity starts, and ON_STOP arrives shortly after the
     * last one stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForegroundStart() {
        isAppInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onForegroundStop() {
        isAppInForeground = false;
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        FirebaseAuth.getInstance().getCurrentUser();

        // A message without a data map, such as a notification-only message, is ignored.
        if (remoteMessage.getData().isEmpty()) return;

        // A missing or empty type is dropped before any parsing.
        if (TextUtils.isEmpty(remoteMessage.getData().get("fcmMessageType"))) return;

        FcmMessageTypeEnum fcmMessageTypeEnum = FcmMessageTypeEnum.UNKNOWN;

        // The name must match a constant exactly, case included. For any other name valueOf throws
        // and the value stays UNKNOWN, which no case handles, so the message is ignored.
        try {
            fcmMessageTypeEnum = FcmMessageTypeEnum.valueOf(remoteMessage.getData().get("fcmMessageType"));
        } catch (Exception ignored) {
        }

        // A new mapper is built for each message. convertValue maps the string-to-string data map
        // onto each DTO, so non-string fields rely on Jackson converting from text.
        final ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        mapper.registerModule(new JavaTimeModule());

        switch (fcmMessageTypeEnum) {
            case NEW_ORDER: {
                final NewOrderDto newOrderDto = mapper.convertValue(remoteMessage.getData(), NewOrderDto.class);
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_NEW_ORDER.name());

                // The broadcast is sent whether or not the app is in the foreground. The
                // notification below is added only when it is not.
                intent.putExtra("data", newOrderDto);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground) {

                    final Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(getApplicationContext().getPackageName());

                    // The order travels inside the launch intent under "newOrder", so the activity
                    // it opens receives it too.
                    launchIntent.putExtra("newOrder", newOrderDto);

                    // Each notification's pending intent has its own request code, the random id
                    // the notification is posted under, so a later one does not replace the
                    // extras of an earlier one. FLAG_IMMUTABLE is required from API 31.
                    final int notificationId = new Random().nextInt();
                    final PendingIntent pIntent = PendingIntent.getActivity(
                            /* context = */ this,
                            /* requestCode = */ notificationId,
                            /* intent = */ launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                            "taxximo")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Nová objednávka")
                            .setContentText(newOrderDto.getBoardAddress())
                            .setTimeoutAfter(30000L)
                            .setAutoCancel(true)
                            .setContentIntent(pIntent)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                    // When showAllAddresses is true, the expanded view shows the board and
                    // destination addresses on two lines. Otherwise only the board address is
                    // shown, as the content text.
                    if (newOrderDto.isShowAllAddresses())
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(newOrderDto.getBoardAddress() + "\n" + newOrderDto.getDestAddress()));

                    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

                    // Without the permission, the order has still been broadcast; returning here
                    // only skips the notification and ends handling of the message.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // A random id per message means notices stack instead of replacing each other,
                    // unless two ids happen to match.
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
                break;
            }

            case ABORT_ORDER: {
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_ABORT_ORDER.name());
                // The extra holds an empty string; the action alone identifies the event.
                intent.putExtra("dummy", "");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground) {
                    createBasicNotification("Info", "Jazda zrušená dispečerom");
                }
                break;
            }

            case CLIENT_ABORT_ORDER: {
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_CLIENT_ABORT_ORDER.name());
                intent.putExtra("dummy", "");

                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground) {
                    createBasicNotification("Info", "Jazda zrušená zákazníkom");
                }
                break;
            }

            case NEW_MESSAGE_PUBLIC: {
                // Every message case follows the same pattern: convert the data to its DTO,
                // broadcast it under "data", and use its message text as the background notice.
                final MessagePublicDto messagePublicDto = mapper.convertValue(remoteMessage.getData(), MessagePublicDto.class);
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_NEW_MESSAGE_PUBLIC.name());

                intent.putExtra("data", messagePublicDto);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground)
                    createBasicNotification("Nová správa (verejná)", messagePublicDto.getMessage());

                break;
            }

            case NEW_MESSAGE_DISPDRIVER: {
                final MessageDispDriverDto messageDispDriverDto = mapper.convertValue(remoteMessage.getData(), MessageDispDriverDto.class);
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_NEW_MESSAGE_DISPDRIVER.name());

                intent.putExtra("data", messageDispDriverDto);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground)
                    createBasicNotification("Nová správa (dispečer)", messageDispDriverDto.getMessage());

                break;
            }

            case NEW_MESSAGE_ORDER: {
                final MessageOrderDto messageOrderDto = mapper.convertValue(remoteMessage.getData(), MessageOrderDto.class);
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_NEW_MESSAGE_ORDER.name());

                intent.putExtra("data", messageOrderDto);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground)
                    createBasicNotification("Nová správa (objednávka)", messageOrderDto.getMessage());

                break;
            }

            case WORKLOG_REQUEST_BREAK_CONFIRMED: {
                // The four worklog cases differ only in action and text. Each broadcasts an empty
                // "data" string and, in the background, posts a fixed "Info" notice.
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_BREAK_CONFIRMED.name());
                intent.putExtra("data", "");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground)
                    createBasicNotification("Info", "Prestávka schválená");

                break;
            }

            case WORKLOG_REQUEST_OFFLINE_CONFIRMED: {
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_OFFLINE_CONFIRMED.name());
                intent.putExtra("data", "");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground)
                    createBasicNotification("Info", "Ukončenie zmeny schválené");

                break;
            }

            case WORKLOG_REQUEST_BREAK_DECLINED: {
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_BREAK_DECLINED.name());
                intent.putExtra("data", "");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground)
                    createBasicNotification("Info", "Prestávka zamietnutá");

                break;
            }

            case WORKLOG_REQUEST_OFFLINE_DECLINED: {
                final Intent intent = new Intent(BroadcastTypeEnum.BROADCAST_WORKLOG_REQUEST_OFFLINE_DECLINED.name());
                intent.putExtra("data", "");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);

                if (!isAppInForeground)
                    createBasicNotification("Info", "Ukončenie zmeny zamietnuté");

                break;
            }
        }
    }

    /**
     * Posts a notice that opens the launch activity without extras and goes away when tapped or
     * after 180 s. Nothing is posted without POST_NOTIFICATIONS.
     */
    private void createBasicNotification(final String title, final String text) {
        final Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());

        // Its own request code, as for the order notifications, keeps an order notification's
        // pending intent from losing its extras to this one.
        final int notificationId = new Random().nextInt();
        final PendingIntent pIntent = PendingIntent.getActivity(
                /* context = */ this,
                /* requestCode = */ notificationId,
                /* intent = */ launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "taxximo")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTimeoutAfter(180000L)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Each notice gets its own random id, so it is added next to earlier ones.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Only the superclass runs; the new token is not stored or sent anywhere in this service.
     */
    @Override
    public void onNewToken(final String s) {
        super.onNewToken(s);
    }
}
