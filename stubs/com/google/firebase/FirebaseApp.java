// Stand-in for Firebase's app registry.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final String packageName;

    private FirebaseApp(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (apps.isEmpty()) apps.add(new FirebaseApp(context.getPackageName()));
        return apps.get(0);
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    @Override
    public String toString() { return "FirebaseApp[" + packageName + "]"; }
}
