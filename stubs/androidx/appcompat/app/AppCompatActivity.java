// Stands in for androidx.appcompat's AppCompatActivity (served only as an AAR that Debian's aapt cannot
// build): a plain Activity whose support action bar is the framework one.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
  /**
   * Gives the framework ActionBar, whereas AppCompat's method returns its own androidx ActionBar
   * type.
   */
  public ActionBar getSupportActionBar() {
    return getActionBar();
  }
}
