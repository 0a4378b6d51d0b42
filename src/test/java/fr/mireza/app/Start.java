/*
 * The start of the app in its host here, Robolectric, with the stand-in of https://service.example
 * running: launches MainActivity as the launcher does (optional path argument) and prints the URL
 * that the WebView shows. Run by `mvn -q test-compile exec:exec [-Dpath=/messages]`.
 */
package fr.mireza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.path", args.length > 0 ? args[0] : "/");
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws Exception {
        Site.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("path", System.getProperty("start.path"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println(shadowOf(activity.web).getLastLoadedUrl());
    }
}
