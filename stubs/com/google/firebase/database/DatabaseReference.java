/*
 * Names a path and hands a listener the value found there once, posted to the main looper;
 * Firebase instead calls a value listener again at every change.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Stand-in for a Firebase database path: a listener hears the value there once, on the main thread,
 * unless it is removed first.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new DatabaseReference(database, childPath);
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        database.listeners.add(listener);
        // The file is read now, on the caller's thread, and later changes to it are never heard.
        final DataSnapshot snapshot = database.read(path);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // One set serves all paths, so removing a listener at any reference stops its
                // delivery.
                if (database.listeners.contains(listener))
                    listener.onDataChange(snapshot);
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }
}
