/*
 * Lists the news stored in settings. Each JSON item gives a map with its header and body fields,
 * and a SimpleAdapter binds these to the two text lines of a standard list row.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The service's news as last loaded at start, in the server's order (newest first).
 */
public class NewsActivity extends TaxiCallerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class has already finished the activity, nothing is built.
        if (!isFinishing()) {
            setContentView(R.layout.activity_news);

            List<Map<String, String>> news = new ArrayList<Map<String, String>>();
            JSONArray items = new SettingsProvider(this).getNews();
            // A null array gives an empty list instead of an error.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                Map<String, String> row = new HashMap<String, String>();
                // optString gives an empty string for a missing field, so a row can have a blank
                // line.
                row.put(ApiConst.HEADER_FIELD, item.optString(ApiConst.HEADER_FIELD));
                row.put(ApiConst.BODY_FIELD, item.optString(ApiConst.BODY_FIELD));
                news.add(row);
            }

            ListView list = (ListView) findViewById(R.id.listView);
            // The two key names are paired in order with text1 and text2, header above body.
            list.setAdapter(new SimpleAdapter(this, news, android.R.layout.simple_list_item_2,
                    new String[] {ApiConst.HEADER_FIELD, ApiConst.BODY_FIELD}, new int[] {android.R.id.text1, android.R.id.text2}));
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.menuViewNews;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuViewNews;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
