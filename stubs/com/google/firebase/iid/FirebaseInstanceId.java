// Stand-in for Firebase instance ids: as no messaging server is here, the token is made on the
// device once and kept there.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "instance_id_stand_in";

    private final FirebaseApp mApp;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(() -> {
            final SharedPreferences sp = mApp.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (!sp.contains("token"))
                sp.edit().putString("token", UUID.randomUUID().toString()).apply();
            final String token = sp.getString("token", null);
            return () -> token;
        });
    }
}
