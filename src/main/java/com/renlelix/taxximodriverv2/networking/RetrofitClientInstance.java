/*
 * Builds and caches one Retrofit instance that the networking interfaces are created from. On the
 * first call to getRetrofitInstance it sets up an OkHttp client with 15-second limits and an
 * interceptor that adds a Firebase ID token to every request. It then picks the base URL from the
 * stored "environment" preference and installs a lenient Jackson mapper plus the RxJava3 adapter.
 * Later calls return the cached instance, so the environment is read only once unless setRetrofit
 * replaces or clears the cache.
 */
package com.renlelix.taxximodriverv2.networking;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.renlelix.taxximodriverv2.MyApplication;
import com.renlelix.taxximodriverv2.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RetrofitClientInstance {

    private static Retrofit retrofit;
    private static String HEADER_NAME = "Authorization";

    /**
     * Replaces the cached instance; passing null makes the next getRetrofitInstance call build a
     * fresh client and re-read the environment preference.
     */
    public static void setRetrofit(Retrofit retrofit) {
        RetrofitClientInstance.retrofit = retrofit;
    }

    public static Retrofit getRetrofitInstance() {

        if (retrofit == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS);

            // Runs for every request on OkHttp's calling thread, so it may block while it waits
            // for the token.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    String token = null;

                    if (auth.getCurrentUser() != null) {
                        // Passing false lets Firebase return its cached token and refresh it only
                        // when it has expired.
                        Task<GetTokenResult> task = auth.getCurrentUser().getIdToken(false);

                        try {
                            // Blocks up to 10 seconds, on top of the 15-second connect, read and
                            // write limits. A timeout, a failed task, or a call from the main
                            // thread, where Tasks.await refuses to block, all end in the catch
                            // below.
                            GetTokenResult tokenResult = Tasks.await(task, 10000, TimeUnit.MILLISECONDS);
                            token = tokenResult.getToken();
                        } catch (Exception e) {
                            // no token available, request goes out with an empty header
                        }
                    }

                    Request newRequest = chain
                            .request()
                            .newBuilder()
                            .addHeader(HEADER_NAME, token == null ? "" : "Bearer " + token)
                            .build();
                    return chain.proceed(newRequest);
                }
            });


            final String baseUrl;
            final String ipAddress = "dev-server.example";
            // Falls back to "PROD" when no environment is stored. Any value other than LOCAL or
            // DEV also takes the production branch.
            switch (MyApplication.getInstance().getMyPreferenceManager().getObject("environment", "PROD", String.class)) {
                case "LOCAL":
                    baseUrl = MyApplication.getInstance().getString(R.string.url_local_server);
                    break;
                case "DEV":
                    baseUrl = "http://" + ipAddress + ":8080/";
                    break;
                case "PROD":
                default:
                    baseUrl = "https://api.ride-app.example/";
                    break;
            }

            // Unknown JSON fields are ignored instead of failing the parse, and JavaTimeModule
            // lets DTOs hold java.time values such as the zoned timestamps the order screens
            // format.
            ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.registerModule(new JavaTimeModule());

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(builder.build())
                    .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

}
