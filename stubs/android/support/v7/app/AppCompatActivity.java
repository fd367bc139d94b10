// Stand-in for the support library's appcompat activity that MainActivity extends; no registry
// serves it. Only what MainActivity calls: getSupportActionBar() over the platform bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // This is never null here, unlike in appcompat, which gives null when there is no bar.
        return new ActionBar(getActionBar());
    }
}
