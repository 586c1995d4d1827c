package com.garvetec.beacon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.activities.auth.PresentationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): MainActivity, the launcher, with the server stand-in running. Signed
 * out, it hands over to the welcome screen, which is saved as target/start-screen.png and whose
 * visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensTheWelcomeScreen() throws Exception {
        // Native graphics put this test in a sandbox of its own, with its own copy of the server
        // class: the server it starts is stopped at the end, so the other tests can take the port.
        beacon.server.BeaconServer server = null;
        try {
            server = TestSupport.server();
        } catch (java.io.UncheckedIOException alreadyRunning) {
            // a stand-in started with `java stubs/server/BeaconServer.java 8765` serves instead
        }
        try {
            showStartScreen();
        } finally {
            if (server != null) server.stop();
        }
    }

    private void showStartScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PresentationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        Activity welcome = Robolectric.buildActivity(PresentationActivity.class, next).setup().get();
        View root = welcome.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Start screen (target/start-screen.png): " + String.join(" | ", texts));
        assertTrue(texts.size() > 0);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
