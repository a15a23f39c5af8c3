/*
 * Wraps one node of the JSON tree that FirebaseDatabase reads; child and getChildren step into
 * JSON objects and give null values for anything else.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Firebase snapshot: a key and the JSON value stored under it, or null where nothing
 * is stored.
 */
public class DataSnapshot {
    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value == null || value.isJsonNull() ? null : value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Converts with Gson rather than Firebase's own class mapping, so field names and annotations
     * follow Gson's rules.
     */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : new Gson().fromJson(value, valueType);
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(key, value != null && value.isJsonObject() ? value.getAsJsonObject().get(key) : null);
    }

    /**
     * Children come in the order the JSON lists them.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject())
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet())
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        return children;
    }
}
