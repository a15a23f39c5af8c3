package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Firebase Realtime Database client, whose server can't be had here. The database
 * is the JSON tree in the file that the system property "firebase.database" names, read anew at
 * each listen; no file means an empty database.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Set<ValueEventListener> listeners = Collections.synchronizedSet(new HashSet<ValueEventListener>());

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    DataSnapshot read(String[] path) {
        DataSnapshot snapshot = new DataSnapshot(null, readFile());
        for (String key : path)
            snapshot = snapshot.child(key);
        return snapshot;
    }

    private JsonElement readFile() {
        String fileName = System.getProperty("firebase.database", "");
        if (!new File(fileName).isFile())
            return null;
        try (Reader reader = new FileReader(fileName)) {
            return new JsonParser().parse(reader);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
