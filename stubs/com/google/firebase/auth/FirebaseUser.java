package com.google.firebase.auth;

/** Stand-in for Firebase Authentication (see FirebaseAuth): a signed-in account. */
public abstract class FirebaseUser {
}
