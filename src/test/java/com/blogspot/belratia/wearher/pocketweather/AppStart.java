/*
 * Drives MainActivity through the first-start path, advancing with MainJobs.next and choosing a
 * place with MainJobs.pickPlace. After each stage it renders the window's decor view into a PNG.
 * The Config qualifiers fix a 360×640 dp xhdpi screen, so every image has the same size. The
 * shadow makes the place search resolve through MainJobs.OsloGeocoder. StandIns resets process
 * state before and after the test, and StandIns.server() is started before the activity is built,
 * so the download has a server to reach.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): runs the app from MainActivity as a new user would (tutorial,
 * settings, a place searched with the places stand-in and saved, its forecast downloaded from the
 * stand-in forecast server) and saves PNGs of the window in target/screenshots. Not part of the
 * plain test run (pom.xml, profile "start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MainJobs.OsloGeocoder.class)
public class AppStart {

    @Before
    @After
    public void newProcess() throws Exception {
        StandIns.newProcess();
    }

    @Test
    public void start() throws Exception {
        StandIns.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainJobs.shown(activity);
        save(activity, "1-first-screen.png");
        MainJobs.next(activity);
        save(activity, "2-settings.png");
        // Two steps here: the first leaves the settings screen, and the second passes the tutorial
        // page that follows it.
        MainJobs.next(activity);
        MainJobs.next(activity);
        MainJobs.pickPlace(activity, "Oslo");
        save(activity, "3-new-location.png");
        MainJobs.next(activity);
        MainJobs.waitForHomePageValues(activity);
        save(activity, "4-home-page.png");
    }

    private static void save(MainActivity activity, String name) throws Exception {
        MainJobs.shown(activity);
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size; at xhdpi, 360×640 dp becomes 720×1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name);
        // mkdirs returning false because the folder already exists is ignored. A real failure
        // surfaces when the FileOutputStream is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
