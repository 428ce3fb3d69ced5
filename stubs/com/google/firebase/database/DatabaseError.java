/*
 * Stand-in for the realtime database's error (com.google.firebase.database). The in-process tree
 * never cancels a read, so nothing creates one; listeners still name the type.
 */
package com.google.firebase.database;

public class DatabaseError {
}
