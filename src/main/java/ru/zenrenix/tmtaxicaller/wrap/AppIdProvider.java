// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class AppIdProvider {
    public static String getAppId(Context context) {
        return null;
    }
}
