package com.renlelix.taxximodriverv2;

/**
 * The app's Application as tests and the start run it under Robolectric (robolectric.properties).
 * Retrofit hands its callbacks to the main thread only on Dalvik; elsewhere they would run on
 * OkHttp's threads and race the paused main looper. So Retrofit's platform is picked once as on a
 * device, after OkHttp's own platform has been picked as the JVM's.
 */
public class TestApplication extends MyApplication {

    @Override
    public void onCreate() {
        okhttp3.internal.platform.Platform.Companion.get();
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
        super.onCreate();
    }
}
