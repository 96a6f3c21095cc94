/*
 * Runs the app end to end on the JVM. A StandInServer is started with the client id and secret
 * from the app's resources and a temporary mail directory. Three system properties then point the
 * app's mail, accounts and web API endpoints at that server before the main activity is launched
 * from its manifest intent. Once launched, the window's shown texts are printed by a depth-first
 * walk and any activity it started is named. A PNG of the window is drawn only when Robolectric
 * runs in native graphics mode.
 */
package com.sg.lanlelin.tabby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sg.lanlelin.tabby.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The start (README): launches the app as its host does, the manifest's launcher intent under
 * Robolectric, with the stand-in server of stubs/ running and the app pointed at it, then prints
 * the texts on screen and, where native graphics load, writes a PNG of the window.
 */
@RunWith(HostRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(AppHost.app().getString(R.string.spotify_client_id),
                AppHost.app().getString(R.string.spotify_client_secret), null,
                Files.createTempDirectory("tabby-mails").toFile());
        server.start();
        // The properties are set before AppHost.launch so they are already in place when the
        // activity is created.
        System.setProperty("tabby.ses.endpoint", server.baseUrl());
        System.setProperty("tabby.spotify.accounts.url", server.baseUrl());
        // Only the web API address gets "/v1" appended, so all three endpoints still resolve to
        // the same server.
        System.setProperty("spotify.webapi.url", server.baseUrl() + "/v1");

        MainActivity activity = AppHost.launch().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("== on screen (" + activity.getClass().getSimpleName() + ") ==");
        printTexts(window);
        // peekNextStartedActivity looks at the queue without consuming it, so calling it twice
        // yields the same intent; null means the launch started nothing.
        if (org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
            System.out.println("== started next: " + org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity().getComponent().getClassName() + " ==");
        }
        // Under legacy graphics, drawing to a bitmap yields no real pixels, so the block is
        // skipped and no file is written.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/start.png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window written to " + png + " ==");
        }
        server.stop();
    }

    /**
     * Button extends TextView, so button labels print too. isShown checks every ancestor, so a
     * visible TextView inside a hidden layout prints nothing even though the walk still descends
     * into that layout.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
