package com.renlelix.taxximodriverv2.utils;

import android.content.Context;

/**
 * Looks up string resources by name at runtime and falls back to the raw key when the lookup finds
 * nothing.
 */
public class TranslateUtils {
    // metoda do pobierania tłumaczenia (sprawdza, czy identyfikator ma swoje odniesienie w zasobach typu string, np. w pliku strings.xml)
    public static String translate(Context context, String id) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has this name.
        int resId = context.getResources().getIdentifier(id, "string", packageName);
        if (resId == 0) {
            // brak tłumaczenia, zwracam id
            return id;
        }
        return context.getString(resId);
    }

    // metoda do pobierania tłumaczenia wartości w kontekście klasy (klucz: nazwa klasy bez pakietu + "." + wartość), np. dla enumeratorów
    public static <T> String translate(Context context, T className, String value) {
        String packageName = context.getPackageName();
        // Pobieranie pełnej nazwy klasy
        String packageClassName = ((Class<?>) className).getCanonicalName();
        String fullPackageName = ((Class<?>) className).getPackage().getName();
        // For example, OrderEnum.Status with value NEW gives the key "OrderEnum.Status.NEW".
        String resourceId = packageClassName.replace(fullPackageName + ".", "") + "." + value;
        int resId = context.getResources().getIdentifier(resourceId, "string", packageName);
        if (resId == 0) {
            // brak tłumaczenia, zwracam wartość
            return value;
        }
        return context.getString(resId);
    }
}
