package com.torderel.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test: `mvn test -Dtest=StartApp` starts the server stand-in, opens the
 * LAUNCHER activity under Robolectric and follows every activity the app starts for
 * -Dapp.seconds of app clock (20 by default), printing each screen's class and texts and saving a
 * PNG of it under target/screens/. It taps nothing and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            driver.launch();
            long end = Long.getLong("app.seconds", 20) * 1000;
            int shown = 0;
            for (long spent = 0; spent < end; spent += 500) {
                driver.run(500);
                while (shown < driver.screens.size()) {
                    show(driver.screens.get(shown), ++shown);
                }
            }
            show(driver.current(), shown + 1);
        } finally {
            driver.server.stop();
        }
    }

    private static void show(Activity activity, int index) throws Exception {
        String name = String.format("%02d-%s", index, activity.getClass().getSimpleName());
        System.out.println("== screen " + name + ": " + activity.getClass().getName());
        System.out.println("   texts: " + AppDriver.texts(activity));
        System.out.println("   picture: " + AppDriver.screenshot(activity, name));
    }
}
