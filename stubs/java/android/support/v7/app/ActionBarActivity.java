// Stand-in for the Android appcompat-v7 library: ActionBarActivity is a platform Activity whose
// Toolbar becomes the platform action bar (the app theme has no window action bar).
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends Activity {

    private ActionBar mSupportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mSupportActionBar = new ActionBar(getActionBar());
    }

    /** Null until setSupportActionBar has been called. */
    public ActionBar getSupportActionBar() {
        return mSupportActionBar;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** Called once the activity and its fragments are resumed. */
    protected void onResumeFragments() {
    }
}
