package com.ralvalix.playerapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app, starts it from the launcher (PlayerApplication, then ConfigActivity),
 * lets the main looper run until the next screen shows, and prints that screen.
 * Run: mvn -B test -Dtest=AppStart (with the stub server up).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Activity screen = Host.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
