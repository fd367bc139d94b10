// Stand-in for the support library's (obfuscated) appcompat activity that MainActivity extends; no
// registry serves it. Only what MainActivity calls: getSupportActionBar() over the platform bar.
package android.support.v7.a;

import android.app.Activity;
import android.support.v7.app.ActionBar;

public class b extends Activity {

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }
}
