/*
 * Fills the office screen from one of two sources, both ending in showInfo. Without a "data"
 * extra, the office info comes from OfficeInfoCache through a listener, and the result is posted
 * to the UI thread before any view is touched. With the extra, the JSON is parsed at once, and the
 * logo comes from the service list's icon for "key". Through setInfoText, any field with no text
 * is hidden, and a null logo hides the logo view.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

/**
 * About the taxi office: name, phone (a tap calls it), site, e-mail, note and logo. Without extras
 * it shows the current office; the service list passes another office's info in "data", with
 * the service "key" whose list icon serves as the logo.
 */
public class OfficeInfoActivity extends TaxiCallerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_office_info);

            // Tested in the same way as in isNavigationDrawerEnabled, so the source of the data
            // and the drawer setting always agree.
            String data = getIntent().getStringExtra("data");
            if (data == null)
                OfficeInfoCache.instance(this).get(false, new ApiWrapper.OfficeInfoListener() {
                    @Override
                    public void onResult(final String name, final String phone, final String url, final String email,
                            final String note, String serviceCosts, final Bitmap logo) {
                        // The listener may answer off the UI thread, so the views are set through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInfo(name, phone, url, email, note, logo);
                            }
                        });
                    }
                });
            else
                try {
                    JSONObject info = new JSONObject(data);
                    // optString returns an empty string for a missing key, and setInfoText then
                    // hides that row.
                    showInfo(info.optString(ApiConst.NAME_FIELD), info.optString(ApiConst.PHONE_FIELD),
                            info.optString(ApiConst.SITE_FIELD), info.optString(ApiConst.EMAIL_FIELD), info.optString("note"), ListActivity.getBitmap(info.optString("key")));
                } catch (JSONException e) {
                    // With malformed JSON, showInfo is never called, and the layout stays as it
                    // was inflated.
                    e.printStackTrace();
                }
        }
    }

    private void showInfo(String name, final String phone, String url, String email, String note, Bitmap logo) {
        setInfoText(R.id.officeName, name);
        setInfoText(R.id.officeUrl, url);
        setInfoText(R.id.officeEmail, email);
        setInfoText(R.id.officeNote, note);
        // setInfoText returns the view, so the call listener is attached to the phone row. phone
        // is final so that the listener can capture it.
        setInfoText(R.id.officePhone, phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.call(OfficeInfoActivity.this, phone);
            }
        });

        ImageView logoView = (ImageView) findViewById(R.id.officeLogo);
        // The view is hidden when there is no logo; setImageBitmap(null) also clears any earlier
        // image.
        ViewUtils.setViewVisible(logoView, logo != null);
        logoView.setImageBitmap(logo);
    }

    private TextView setInfoText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        // An empty or missing text hides the row, so the layout keeps no blank gaps.
        ViewUtils.setViewVisible(view, !StringUtils.isEmpty(text));
        view.setText(text);
        return view;
    }

    /**
     * The service list shows it before any service settings are loaded.
     */
    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    /**
     * Opened from the service list, it only goes back there.
     */
    @Override
    protected boolean isNavigationDrawerEnabled() {
        return getIntent().getStringExtra("data") == null;
    }

    @Override
    protected int getTitleId() {
        return R.string.menuAboutOffice;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuAboutOffice;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
