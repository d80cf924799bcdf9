/*
 * A Gson factory that steps in only when the requested type is exactly the base class. It is built
 * with of, then filled with registerSubtype and registerDefaultSubtype before Gson first asks it
 * for an adapter. Reading parses the value into a tree, uses the label to choose a subtype and
 * hands the tree to that subtype's own adapter. Writing uses the adapter of the value's runtime
 * class.
 */
package com.dorvoto.canvas.plexi.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a polymorphic base type by the label in its type field: each label picks a registered
 * subtype, and a label that matches none picks the default subtype. The type field is an ordinary
 * field of the classes, so it is read and written with the rest of the object.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<T> baseType;
    private final String typeFieldName;
    private final Map<String, Class<? extends T>> labelToSubtype = new LinkedHashMap<>();
    private Class<? extends T> defaultSubtype;

    private RuntimeTypeAdapterFactory(Class<T> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    /**
     * A label that is registered again replaces the earlier subtype.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        labelToSubtype.put(label, type);
        return this;
    }

    /**
     * A later call replaces the default, which is used for missing, null or unknown labels.
     */
    public RuntimeTypeAdapterFactory<T> registerDefaultSubtype(Class<? extends T> type) {
        defaultSubtype = type;
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        // A subtype asked for directly does not match. Returning null lets Gson try its other
        // factories.
        if (type.getRawType() != baseType) {
            return null;
        }
        // Passing this factory to getDelegateAdapter skips it in the lookup, so the delegate is
        // never this adapter again and the calls cannot loop.
        final TypeAdapterFactory skipPast = this;
        // The nullSafe wrapper writes null values as JSON null and reads JSON null as null, so
        // read and write only see non-null values.
        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                // The adapter is picked by the value's runtime class, so the subtype's fields are
                // written, including its own type field; no label is added here.
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(skipPast, TypeToken.get(value.getClass()));
                delegate.write(out, value);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                // The value is parsed into a tree first because the label has to be known before
                // the adapter is chosen.
                JsonElement element = JsonParser.parseReader(in);
                JsonElement label = element.isJsonObject() ? element.getAsJsonObject().get(typeFieldName) : null;
                // A value that is not an object, or has no label or a null label, falls to the
                // default. For example, an unregistered label "x" also gets the default.
                Class<? extends T> subtype = label == null || label.isJsonNull() ? null : labelToSubtype.get(label.getAsString());
                if (subtype == null) {
                    subtype = defaultSubtype;
                }
                // There is no match and no default subtype, so the error names the label that was
                // found.
                if (subtype == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " with " + typeFieldName + " " + label);
                }
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(skipPast, TypeToken.get(subtype));
                return delegate.fromJsonTree(element);
            }
        }.nullSafe();
    }
}
