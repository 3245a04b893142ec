package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import java.util.Date;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Name and phone of the client, and the login by a code the server sends by SMS. A logged-in
 * client who keeps the phone is saved at once (fast_auth). On success the token and profile are
 * stored and afterSuccessAuth closes the screen: a login asked by a waiting screen returns to it,
 * otherwise the start screen reloads the orders (and so reopens an order whose watching met an
 * authorization error, passed as "order_id").
 *
 * Extras: "is_login" (a waiting screen asked for the login), "do_auth_request" (send the code to
 * the stored phone at once).
 */
public class EditProfileActivity extends TaxiCallerActivity {
    private static final String IS_LOGIN_EXTRA = "is_login";
    private static final String DO_AUTH_REQUEST_EXTRA = "do_auth_request";

    private EditText mNameEdit;
    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    /**
     * The name and phone the last code was sent for; the login is finished with them.
     */
    private String mRequestedName;
    private String mRequestedPhone;

    /**
     * This is a plain profile edit: not a login for a waiting screen, and no code is sent at once.
     */
    public static void show(TaxiCallerActivity activity) {
        show(activity, false, false);
    }

    public static void show(Context context, boolean isLogin, boolean doAuthRequest) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        intent.putExtra(IS_LOGIN_EXTRA, isLogin);
        intent.putExtra(DO_AUTH_REQUEST_EXTRA, doAuthRequest);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is set up when the base class has already finished the activity.
        if (!isFinishing()) {
            setContentView(R.layout.activity_edit_profile);

            SettingsProvider settings = new SettingsProvider(this);
            mNameEdit = (EditText) findViewById(R.id.nameEdit);
            mPhoneEdit = (EditText) findViewById(R.id.phoneEdit);
            mCodeEdit = (EditText) findViewById(R.id.codeEdit);
            mNameEdit.setText(settings.getUserName());
            mPhoneEdit.setText(settings.getPhoneNumber());
            if (!StringUtils.isEmpty(Customization.getPhoneHint()))
                mPhoneEdit.setHint(Customization.getPhoneHint());

            // The code goes to the stored name and phone, the same values just put into the
            // fields.
            if (getIntent().getBooleanExtra(DO_AUTH_REQUEST_EXTRA, false))
                requestCode(settings.getUserName(), settings.getPhoneNumber());
        }
    }

    public void handleRequestCode(View view) {
        String name = mNameEdit.getText().toString().trim();
        final String phone = mPhoneEdit.getText().toString().trim();

        // A phone that cleans to nothing is refused before any request is made.
        if (StringUtils.cleanPhoneNumber(phone).length() == 0) {
            MessageProvider.showMessage(this, R.string.errorEmptyPhone);
            return;
        }

        SettingsProvider settings = new SettingsProvider(this);
        // A fast login needs a stored token and the stored phone unchanged; a new name alone needs
        // no code. The pair is set first because mAuthListener saves it on success.
        if (!StringUtils.isEmpty(settings.getAuthToken()) && phone.equals(settings.getPhoneNumber())) {
            mRequestedName = name;
            mRequestedPhone = phone;
            ApiCaller.fastAuth(this, name, phone, mAuthListener);
        } else
            requestCode(name, phone);
    }

    private void requestCode(final String name, final String phone) {
        ApiCaller.startAuth(this, name, phone, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                if (code == 0) {
                    // The pair is kept only when the code was sent. A failed request leaves the
                    // previous pair, and handleLogin uses it.
                    mRequestedName = name;
                    mRequestedPhone = phone;
                    new SettingsProvider(EditProfileActivity.this).setLastSmsRequestTime(new Date());

                    // The answer may arrive off the UI thread, so the code field is shown through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.codeGroup).setVisibility(View.VISIBLE);
                            mCodeEdit.requestFocus();
                        }
                    });
                    MessageProvider.showMessage(EditProfileActivity.this, R.string.authCodeSent);
                } else
                    MessageProvider.showError(EditProfileActivity.this, code, json);
            }
        });
    }

    public void handleLogin(View view) {
        // This uses the phone the code was sent to, even if the field was edited afterwards.
        ApiCaller.finishAuth(this, mRequestedPhone, mCodeEdit.getText().toString().trim(), mAuthListener);
    }

    private ApiCaller.ResultListener mAuthListener = new ApiCaller.ResultListener() {
        @Override
        public void onResult(int code, JSONObject json) {
            if (code == 0) {
                SettingsProvider settings = new SettingsProvider(EditProfileActivity.this);
                // The token sits inside the data object of the answer.
                settings.setAuthToken(json.optJSONObject(ApiConst.DATA_OBJECT).optString(ApiConst.AUTH_TOKEN_FIELD));
                settings.setUserName(mRequestedName);
                settings.setPhoneNumber(mRequestedPhone);

                // is_login decides whether the screen returns to the waiting screen or the start
                // screen reloads the orders.
                afterSuccessAuth(getIntent().getBooleanExtra(IS_LOGIN_EXTRA, false));
            } else
                MessageProvider.showError(EditProfileActivity.this, code, json);
        }
    };

    @Override
    protected int getTitleId() {
        return R.string.menuEditProfile;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        // The menu item that opens this screen is ignored here.
        return R.string.menuEditProfile;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
