// Stand-in for the support library's action bar, over the platform's own. Only what MainActivity
// calls: setBackgroundDrawable and hide.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setBackgroundDrawable(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }

    public void hide() {
        actionBar.hide();
    }
}
