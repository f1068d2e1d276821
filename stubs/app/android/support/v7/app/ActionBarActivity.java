// Stand-in for the appcompat library's ActionBarActivity, which no registry here serves: the activity
// base with support fragments, taken from support-v4's FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
