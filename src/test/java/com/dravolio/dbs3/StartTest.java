package com.dravolio.dbs3;

import android.app.Activity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Starts the program as the phone does (the manifest's MAIN/LAUNCHER activity, permissions
 * granted) and prints the texts it shows. README's start command runs it.
 */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsSampleDatabase() throws Exception {
        Activity activity = startLauncher();
        String screen = texts(activity);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:\n" + screen);
        assertTrue(activity instanceof ListDbs);
        assertTrue(screen, screen.contains("Jobs"));
    }
}
