// SKELETON: compile-only; the area helper writes it for real
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class OfficeInfoCache {
    public static OfficeInfoCache instance(Context context) {
        return null;
    }

    public void refresh() {
    }

    public void get(boolean forceRefresh, ApiWrapper.OfficeInfoListener listener) {
    }
}
