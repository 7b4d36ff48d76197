/*
 * Turns failed Retrofit responses and network throwables into Slovak text for the user. A
 * MessageAwareSimpleResult body supplies a message key, which is looked up as a string resource
 * name and returned unchanged if none exists. Otherwise the HTTP status range picks a fixed text.
 */
package com.renlelix.taxximodriverv2.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class ErrorUtils {
    public static <T> String createMessage(Response<T> response, Context context) {
        if(response == null) {
            return "Oooops...";
        }
        // A null body, which Retrofit gives for non-2xx responses, fails this test and falls
        // through to the status code.
        if(response.body() instanceof MessageAwareSimpleResult) {
            MessageAwareSimpleResult multiLangMessageResult = (MessageAwareSimpleResult)response.body();
            String key =  "Oooops...";
            // The key is the first message-list entry, otherwise the plain message, otherwise the
            // fixed text.
            if(!CollectionUtils.isEmpty(multiLangMessageResult.getMessageList())) {
                key =  multiLangMessageResult.getMessageList().get(0).toString();
            } else if(!TextUtils.isEmpty(multiLangMessageResult.getMessage())) {
                key =  multiLangMessageResult.getMessage();
            }
            if (!TextUtils.isEmpty(key)) {
                String localizedMessage = getStringResourceByName(key, context);
                if (!TextUtils.isEmpty(localizedMessage)) {
                    return localizedMessage;
                } else {
                    return key;
                }
            }
        }
        // By status: 401 gives the authorization text, 404 the client-error text, 503 "Oooops",
        // and anything else "Oooops...".
        int code = response.code();
        if(code == 401) {
            return "Chyba autorizácie";
        } else if(code >= 400 && code < 500) {
            return "Chyba klienta";
        } else if(code >= 500 && code < 600) {
            return "Oooops";
        } else {
            return "Oooops...";
        }
    }

    public static <T> String createMessage(Throwable throwable) {
        if (throwable instanceof SocketTimeoutException) {
            return "Problém s pripojením";
        } else if(throwable instanceof ConnectException) {
            return "Skontrolujte internetové pripojenie";
        } else {
            return "Ooops...";
        }
    }

    /**
     * True only for a SocketTimeoutException whose cause is a SocketException; every other
     * throwable gives false.
     */
    public static boolean isRefreshNeed(Throwable throwable) {
        if(throwable instanceof SocketTimeoutException) {
            return throwable.getCause() instanceof SocketException;
        } else if(throwable instanceof ConnectException) {
            return false;
        }
        return false;
    }

    private static String getStringResourceByName(String aString, Context context)
    {
        try {
            String packageName = context.getPackageName();
            // getIdentifier returns 0 for an unknown name and getString(0) throws, so a missing
            // resource comes back as null.
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            return context.getString(resId);
        } catch(Exception ex) {
            return null;
        }
    }
}
