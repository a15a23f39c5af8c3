package com.google.firebase.database;

/**
 * Stand-in for a Firebase error; this database never cancels a listener, so none is made.
 */
public class DatabaseError {
}
