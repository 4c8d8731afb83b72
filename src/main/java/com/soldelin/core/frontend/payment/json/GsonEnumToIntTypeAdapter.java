/*
 * Serializes enums to JSON as integers and back. The constructor builds two maps from the constant
 * list, using getValue for enums that implement IEnumGsonTypeAdapter and the ordinal otherwise,
 * and read and write just look up those maps.
 */
package com.soldelin.core.frontend.payment.json;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class GsonEnumToIntTypeAdapter<T extends Enum<T>> extends TypeAdapter<T> {

    public static final TypeAdapterFactory ENUM_FACTORY = new GsonEnumToIntTypeAdapterFactory();

    private final Map<Integer, T> valueToConstant = new HashMap<>();
    private final Map<T, Integer> constantToValue = new HashMap<>();

    public GsonEnumToIntTypeAdapter(Class<T> classOfT) {
        Integer index;
        for (T constant : classOfT.getEnumConstants()) {
            index = constant.ordinal();
            // Example: PaymentProductType.Subscription maps to 1 from getValue, while an enum
            // without the interface maps its second constant to ordinal 1.
            if (constant instanceof IEnumGsonTypeAdapter ) {
                index = ((IEnumGsonTypeAdapter) constant).getValue();
            }
            valueToConstant.put(index, constant);
            constantToValue.put(constant, index);
        }
    }

    @Override
    public T read(JsonReader in) throws IOException {
        if(in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // An integer with no matching constant yields null; a non-numeric token makes nextInt
        // throw.
        return valueToConstant.get(in.nextInt());
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        out.value(value == null ? null : constantToValue.get(value));
    }

}
