// Stand-in for the Android support-v4 library: TaskStackBuilder forwards to the platform
// android.app.TaskStackBuilder (parent activities come from the manifest's parentActivityName).
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class TaskStackBuilder {

    private final android.app.TaskStackBuilder mBuilder;

    private TaskStackBuilder(Context context) {
        mBuilder = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        mBuilder.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        mBuilder.addNextIntent(nextIntent);
        return this;
    }

    /** Android 12+ wants the mutability stated; these intents are never filled in later. */
    public PendingIntent getPendingIntent(int requestCode, int flags) {
        // The support library passes flags as given; this one adds FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= 31 && (flags & PendingIntent.FLAG_MUTABLE) == 0)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return mBuilder.getPendingIntent(requestCode, flags);
    }
}
