// Stand-in for Firebase's com.google.firebase.FirebaseApp (Firebase is not served by a public
// registry): one default app, data collection on by default.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }

    public boolean isDefaultApp() {
        return true;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return true;
    }
}
