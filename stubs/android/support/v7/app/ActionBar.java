// Stand-in for the support library's action bar, over the platform's own. Only what MainActivity
// calls: a(Drawable) sets the bar's background, b() hides the bar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }

    public void b() {
        actionBar.hide();
    }
}
