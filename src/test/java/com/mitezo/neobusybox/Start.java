package com.mitezo.neobusybox;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README: mvn test -Dtest=Start): launches it from the
 * manifest and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        // This only prints; it asserts nothing, so it passes whatever the app shows.
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.txtestadobusybox)).getText());
        for (String toast : MainActivityTest.shownToasts()) {
            System.out.println("Toast: " + toast);
        }
        System.out.println("Finished: " + activity.isFinishing());
    }
}
