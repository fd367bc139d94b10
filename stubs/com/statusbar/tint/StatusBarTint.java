// Small replacement for the status bar tint library: a view of the status bar's height at the top
// of the window, shown by setTintEnabled(true), in the colour of setTintColor.
package com.statusbar.tint;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class StatusBarTint {

    private final View tintView;

    public StatusBarTint(Activity activity) {
        Resources resources = activity.getResources();
        int heightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = heightId > 0 ? resources.getDimensionPixelSize(heightId) : 0;
        tintView = new View(activity);
        tintView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        tintView.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(tintView);
    }

    public void setTintEnabled(boolean enabled) {
        tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTintColor(int color) {
        tintView.setBackgroundColor(color);
    }
}
