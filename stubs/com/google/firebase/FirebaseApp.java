// Stand-in for Firebase FirebaseApp: the default app of this package; its persistence key names its stored data.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final String packageName;

    private FirebaseApp(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getPackageName());
        }
        return defaultApp;
    }

    public String getPersistenceKey() {
        return "[DEFAULT]+" + packageName;
    }
}
