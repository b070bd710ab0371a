// Stand-in for CWAC-Security's RuntimePermissionUtils (not served by any registry): tells which
// of the given permissions the Context does not hold yet.
package com.commonsware.cwac.security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermissionUtils {
    private final Context context;

    public RuntimePermissionUtils(Context context) {
        this.context = context;
    }

    public String[] netPermissions(String[] wanted) {
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
