/*
 * Turns numeric API error codes into user-facing text and shows errors and plain messages on the
 * UI thread. getErrorText looks up a string resource named "error" plus the code, may format in
 * the name of a bad parameter, and falls back to a generic formatted message. showError puts that
 * text in a long toast, or in a WarningDialog for codes marked important when the context is a
 * TaxiCallerActivity. Every show method does nothing when the context is not an Activity.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;

public class MessageProvider {

    /**
     * Error codes, not resource ids, that get a dialog instead of a toast, and only inside
     * TaxiCallerActivity.
     */
    private static final HashSet<Integer> mImportantErrors =
            new HashSet<Integer>(Arrays.asList(109));

    /**
     * Resource ids, compared with the looked-up message id, of messages that take the invalid
     * parameter's title as a format argument.
     */
    private static final HashSet<Integer> mParamErrors =
            new HashSet<Integer>(
                    Arrays.asList(
                            R.string.error8,
                            R.string.error9
                    ));

    private static final String STRING_RESOURCE_TYPE = "string";
    private static final String ERROR_STRING_PREFFIX = "error";

    /**
     * API parameter names mapped to a display title; names not listed here are shown raw.
     */
    private static final Map<String, Integer> paramTitles = new HashMap<String, Integer>();

    static {
        paramTitles.put("phone", R.string.phoneNumberParam);
    }

    public static String getErrorText(final Context context, final int errorCode,
            final JSONObject fullInfo) {

        // Code 9, for example, builds "error9"; getIdentifier returns 0 when no such string
        // resource exists.
        final String errorMessageCode = ERROR_STRING_PREFFIX + Integer.valueOf(errorCode).toString();
        final int errorMessageId = context.getResources()
                .getIdentifier(errorMessageCode, STRING_RESOURCE_TYPE, context.getPackageName());
        String errorMessageText = null;
        // The network error is matched by its code before any looked-up resource is used.
        if (errorCode == ApiConst.NETWORK_ERROR) {
            errorMessageText = context.getString(R.string.errorNetwork);
        } else {
            if (errorMessageId != 0) {
                if (mParamErrors.contains(errorMessageId)) {
                    // Expects fullInfo shaped like {"data":{"name":"phone"}}, which formats in the
                    // text of R.string.phoneNumberParam. A missing field throws JSONException,
                    // which is swallowed so the generic message below is used; a null fullInfo is
                    // not caught.
                    try {
                        final String invalidParamName = fullInfo.getJSONObject("data").
                                getString("name");
                        final Integer invalidParamTitle = paramTitles.get(invalidParamName);
                        errorMessageText = context.getString(errorMessageId, (invalidParamTitle == null)
                                ? invalidParamName : context.getString(invalidParamTitle));
                    } catch (JSONException ignore) {}
                } else {
                    errorMessageText = context.getString(errorMessageId);
                }
            }
        }
        // Reached when no resource matched or parameter extraction failed; the raw code goes into
        // errorFormat.
        if (errorMessageText == null) {
            errorMessageText = context.getString(R.string.errorFormat, errorCode);
        }
        return errorMessageText;
    }

    public static void showError(final Context context, final int errorCode, final JSONObject
			fullInfo) {
        // The text is built inside the Runnable, so resource lookups happen on the UI thread.
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isImportantError(context, errorCode)) {
                                showImportantError(
                                        context,
                                        getErrorText(context, errorCode, fullInfo));
                            } else {

                                Toast.makeText(
                                              context,
                                              getErrorText(context, errorCode, fullInfo),
                                              Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    public static void showMessage(final Context context, final int messageId) {
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Long toast, unlike the formatted and string overloads below, which
                            // use short ones.
                            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    public static void showMessage(final Context context, final int messageId,
                                   final Object... args) {
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // args are the format arguments for the messageId resource.
                            Toast.makeText(
                                    context, context.getString(messageId, args), Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
        }
    }

    private static boolean isImportantError(final Context context, final int errorCode) {
        // Both conditions are needed because showImportantError casts the context to
        // TaxiCallerActivity.
        return mImportantErrors.contains(errorCode) && (context instanceof TaxiCallerActivity);
    }

    private static void showImportantError(
            final Context context, final String errorText) {
        ((TaxiCallerActivity)context).showDialog(
                new WarningDialog((TaxiCallerActivity)context, errorText));
    }

    public static void showMessage(final Context context, final String string) {
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    context, string, Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
        }
    }
}
