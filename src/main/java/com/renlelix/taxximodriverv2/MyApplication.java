package com.renlelix.taxximodriverv2;

import android.app.Application;
import android.content.Context;

import com.renlelix.taxximodriverv2.model.dto.ServiceKeyDto;
import com.renlelix.taxximodriverv2.utils.MyPreferenceManager;

/**
 * The application object. Its instance is available from attachBaseContext on, so it is ready
 * before any activity or service builds its fields. It also keeps the geocode key and the map
 * service that SplashActivity receives with the terms answer, for the life of the process.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;

    private String geocodeKeyApi;
    private ServiceKeyDto mapService;

    public MyApplication() {
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here rather than in onCreate: once the base context is attached the instance is a
        // usable Context, and content providers already run before onCreate.
        mInstance = this;
    }

    public MyPreferenceManager getMyPreferenceManager() {
        return MyPreferenceManager.getInstance(this);
    }

    public String getGeocodeKeyApi() {
        return geocodeKeyApi;
    }

    public void setGeocodeKeyApi(String geocodeKeyApi) {
        this.geocodeKeyApi = geocodeKeyApi;
    }

    /**
     * Null until the terms answer has been received.
     */
    public ServiceKeyDto getMapService() {
        return mapService;
    }

    public void setMapService(ServiceKeyDto mapService) {
        this.mapService = mapService;
    }
}
