/*
 * Posts order notifications that use a custom RemoteViews layout styled to look like the
 * platform's default notification. The default text colour and size, time colour and size, and
 * icon padding are learned once. A throwaway notification whose text is a marker string is
 * applied, and its view tree is walked. The results live in static fields, and build applies them
 * only when found. sendNotification hands out an id at once and posts the actual building to the
 * main looper; a non-empty order id makes a tap open activityClass on top of its parent stack.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

public class NotificationProvider {

    /**
     * Passed to Vibrator.vibrate, which takes milliseconds; each notification vibrates once for
     * this long.
     */
    private static final int VIBRATE_TIME_IN_MILLISECONDS = 1000;
    /**
     * Marker text: recurseGroup finds the default content TextView by looking for this exact
     * string in the probe notification.
     */
    private static final String SEARCH_RECURSE_TIP = "SEARCH_RECURSE_TIP";

    /**
     * Incremented before use, so the first id is 1 and ids keep growing for the life of the
     * process.
     */
    private static int mLastNotifyId;

    /**
     * Set once the probe has run without an exception, even if it found nothing; a failed probe
     * leaves it false so the next build retries.
     */
    private static boolean mParamsDefined = false;
    private static int mNotificationTextColor;
    private static float mNotificationTextSize;
    private static int mTimeColor;
    private static float mTimeTextSize;
    private static DisplayMetrics mDisplayMetrics;
    private static int mImageTop;
    private static int mImageBottom;
    private static int mImageLeft;
    private static int mImageRight;

    /**
     * Set independently by recurseGroup; while a flag stays false, build leaves that element with
     * the layout's own styling.
     */
    private static boolean mTextParamsDefined = false;
    private static boolean mImageParamsDefined = false;
    private static boolean mTimeParamsDefined = false;

    public static int sendNotification(
            final Context context, final String message, final String orderId) {
        return (sendNotification(context, message, orderId, OrderInfoActivity.class));

    }

    public static int sendNotification(
            final Context context,
            final String message,
            final String orderId,
            final Class<?> activityClass) {
        // The id is allocated and returned even when message is empty and nothing gets posted.
        final int notificationId = generateNotifyId();
        if (!StringUtils.isEmpty(message)) {
            // Posting to the main looper lets callers on any thread send; the probe's view
            // inflation and the notify call then run on the main thread.
            final Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            internalSendNotification(
                                    context, message, orderId, notificationId, activityClass
                            );
                        }
                    }
            );
        }
        return notificationId;
    }

    public static void internalSendNotification(
            final Context context,
            final String message,
            final String orderId,
            final int notificationId,
            final Class<?> activityClass) {

        // The cast requires ic_launcher to resolve to a BitmapDrawable.
        final Bitmap largeIcon =
                ((BitmapDrawable) ResourceUtils.getDrawable(
                        context, R.drawable.ic_launcher)).getBitmap();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent notifyPending = null;
        if (!StringUtils.isEmpty(orderId)) {

            final Intent startingIntent = new Intent(context, activityClass);
            final Bundle startingBundle = new Bundle();
            startingBundle.putString("order_id", orderId);
            startingBundle.putBoolean("do_auth_request", true);

            startingIntent.putExtras(startingBundle);

            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // Adds the parent activities declared for activityClass, so Back from the opened
            // screen leads up through them.
            stackBuilder.addParentStack(activityClass);
            stackBuilder.addNextIntent(startingIntent);

            // orderId must parse as a decimal int. Using it as the request code keeps
            // PendingIntents for different orders apart, since intents that differ only in extras
            // would otherwise match and share one.
            notifyPending = stackBuilder.getPendingIntent(
                    Integer.valueOf(orderId), 0);
        }

        // The custom view from build replaces the standard content layout.
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.car_gray)
                        .setLargeIcon(largeIcon)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContent(build(context, message, largeIcon));
        // Without an order id the notification has no tap action.
        if (!StringUtils.isEmpty(orderId)) mBuilder.setContentIntent(notifyPending);
        mNotificationManager.notify(notificationId, mBuilder.build());
        final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_TIME_IN_MILLISECONDS);
    }

    private static int generateNotifyId() {
        mLastNotifyId++;
        return mLastNotifyId;
    }

    private static RemoteViews build(
            final Context context, final String message, final Bitmap icon) {
        final RemoteViews result =
                new RemoteViews(context.getPackageName(), R.layout.notification_view);

        defineStandardNotificationParams(context);

        result.setTextViewText(R.id.notificationText, message);

        // RemoteViews.setTextViewTextSize exists only from API 16, so size and colour are applied
        // only there, and only when the probe found them.
        if (mTextParamsDefined && isJellyBean()) {
            result.setTextViewTextSize(
                    R.id.notificationText, TypedValue.COMPLEX_UNIT_SP, mNotificationTextSize);
            result.setTextColor(R.id.notificationText, mNotificationTextColor);
        }

        final Date now = new Date();
        // Short time style in the default locale, e.g. "14:05" or "2:05 PM".
        final DateFormat formater = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        final String timeString = formater.format(now);
        result.setTextViewText(R.id.notificationTime, timeString);

        if (mTimeParamsDefined && isJellyBean()) {
            result.setTextViewTextSize(
                    R.id.notificationTime, TypedValue.COMPLEX_UNIT_SP, mTimeTextSize);
            result.setTextColor(R.id.notificationTime, mTimeColor);
        }
        result.setImageViewBitmap(R.id.notificationIcon, icon);

        // The icon gets all four probed paddings; the text gets the same left and right values and
        // no vertical padding.
        if (mImageParamsDefined) {
            result.setViewPadding(R.id.notificationIcon,
                    mImageLeft, mImageTop, mImageRight, mImageBottom);
            result.setViewPadding(R.id.notificationText,
                    mImageLeft, 0, mImageRight, 0);
        }

        return result;
    }

    private static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Depth-first walk in which each style group is filled from the first matching view and
     * captured at most once.
     */
    private static void recurseGroup(final Context context, final ViewGroup viewGroup) {
        final int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = viewGroup.getChildAt(i);
            // Checked first because DateTimeView is itself a TextView and would otherwise fall
            // into the text branch.
            if (v.getClass().getName().contains("DateTimeView") && !mTimeParamsDefined) {
                final TextView time = (TextView) v;
                mTimeColor = time.getTextColors().getDefaultColor();
                // getTextSize is in pixels; dividing by scaledDensity gives sp, e.g. 42 px at 3.0
                // is 14 sp, matching COMPLEX_UNIT_SP in build.
                mTimeTextSize = time.getTextSize();
                mTimeTextSize /= mDisplayMetrics.scaledDensity;
                mTimeParamsDefined = true;
            }else
            if (v instanceof TextView && !mTextParamsDefined) {
                final TextView text = (TextView) v;
                final String szText = text.getText().toString();
                // Only the view showing the marker is the content text; the title and other
                // TextViews are skipped.
                if (SEARCH_RECURSE_TIP.equals(szText)) {
                    mNotificationTextColor = text.getTextColors().getDefaultColor();
                    mNotificationTextSize = text.getTextSize();
                    mNotificationTextSize /= mDisplayMetrics.scaledDensity;
                    mTextParamsDefined = true;
                }
            } else if (v instanceof ImageView && !mImageParamsDefined) {
                final ImageView image = (ImageView) v;
                final int left = image.getPaddingLeft();
                final int right = image.getPaddingRight();
                final int top = image.getPaddingTop();
                final int bottom = image.getPaddingBottom();

                // Padding is taken only when all four sides are non-zero; otherwise the walk keeps
                // looking at later ImageViews.
                if (left != 0 && top != 0 && right != 0 && bottom != 0) {
                    mImageLeft = left;
                    mImageRight = right;
                    mImageTop = top;
                    mImageBottom = bottom;

                    mImageParamsDefined = true;
                }

            } else if (v instanceof ViewGroup) recurseGroup(context, (ViewGroup) v);
        }
    }

    private static void defineStandardNotificationParams(final Context context) {
        if (!mParamsDefined) try {
            // With a title and the marker as content text, the default layout renders a TextView
            // showing SEARCH_RECURSE_TIP.
            final Notification ntf = new NotificationCompat.Builder(context)
                    .setContentTitle("test")
                    .setContentText(SEARCH_RECURSE_TIP).build();
            final LinearLayout group = new LinearLayout(context);
            // group serves only as the parent for inflation; the cast expects the inflated root to
            // be a ViewGroup.
            final ViewGroup event = (ViewGroup) ntf.contentView.apply(context, group);
            mDisplayMetrics = new DisplayMetrics();
            final WindowManager systemWM = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            // Supplies scaledDensity for the px to sp conversion, so it must be filled before the
            // walk.
            systemWM.getDefaultDisplay().getMetrics(mDisplayMetrics);
            recurseGroup(context, event);
            group.removeAllViews();
            mParamsDefined = true;
        } catch (Exception cannotDefineParams) {
            cannotDefineParams.printStackTrace();
        }
    }
}
