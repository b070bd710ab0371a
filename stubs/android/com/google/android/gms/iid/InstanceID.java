// Stand-in for Google Play services' InstanceID (Play services and Google's messaging servers are
// not to be had here): an id kept for the install, and tokens issued and revoked per sender and
// scope, kept on the device.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.stand-in";
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        return issue("id");
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return issue("token:" + authorizedEntity + ":" + scope);
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        prefs.edit().remove("token:" + authorizedEntity + ":" + scope).commit();
    }

    private synchronized String issue(String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
