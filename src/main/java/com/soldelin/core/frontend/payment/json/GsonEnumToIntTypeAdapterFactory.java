/*
 * Gives Gson a GsonEnumToIntTypeAdapter for any concrete enum type and declines all other types.
 */
package com.soldelin.core.frontend.payment.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class GsonEnumToIntTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<T> rawType = (Class<T>) type.getRawType();
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            // Returning null tells Gson this factory does not handle the type, so other adapters
            // are tried.
            return null;
        }
        // enum constants with bodies are subclasses of the enum type
        if (!rawType.isEnum()) {
            rawType = (Class<T>) rawType.getSuperclass();
        }
        return (TypeAdapter<T>) new GsonEnumToIntTypeAdapter(rawType);
    }
}
