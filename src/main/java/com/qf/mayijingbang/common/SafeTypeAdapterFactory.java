/*
 * A Gson factory that wraps every type's normal adapter. Writing passes straight through. Reading
 * tries the normal adapter, and on a type mismatch it skips the current JSON value and returns
 * null. Because nested types are wrapped too, a bad field inside an object nulls only that field.
 */
package com.qf.mayijingbang.common;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lenient parsing: a value of the wrong JSON type (an object where a String is expected, "x" where
 * an int is expected, ...) is skipped and read as null, so the field keeps its default and the
 * other fields of the response are still read. Malformed JSON still throws.
 */
public class SafeTypeAdapterFactory<T> implements TypeAdapterFactory {

    @Override
    public <V> TypeAdapter<V> create(Gson gson, TypeToken<V> type) {
        // getDelegateAdapter skips this factory, so the wrapper does not wrap itself and recurse.
        final TypeAdapter<V> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<V>() {
            @Override
            public void write(JsonWriter out, V value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public V read(JsonReader in) throws IOException {
                try {
                    return delegate.read(in);
                } catch (JsonSyntaxException | IllegalStateException | NumberFormatException e) {
                    // skipValue moves the reader past the bad value, for example the whole {...}
                    // where a String was expected, so the next field is read from the right place.
                    in.skipValue();
                    return null;
                }
            }
        };
    }
}
