/*
 * Launches the app against the catalogue served by AppHost and lets 5 s of looper time pass. It
 * then prints the song title, play state, status text and time labels, draws the window into a
 * bitmap and saves it as PNG. Finally it asserts that the service is playing. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.minyue.pianosong.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches it against the stand-in music server, prints what the player screen
 * shows and writes a screenshot to target/player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        PlayerActivity activity = host.launch();
        // 5 s of looper time for the playlist fetch, the prepare and the start of playback.
        AppHost.run(5000);
        String title = ((TextView) activity.findViewById(R.id.songTitle)).getText().toString();
        System.out.println("Song:   " + title);
        // State 2 is playing in PlayState's numbering; any other code is printed as a number.
        System.out.println("Status: " + (host.player.getPlayState() == 2 ? "playing" : "state " + host.player.getPlayState())
                + " " + ((TextView) activity.findViewById(R.id.tv_status)).getText());
        System.out.println("Time:   " + ((TextView) activity.findViewById(R.id.songCurrentDurationLabel)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.songTotalDurationLabel)).getText());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view after layout; a width or height of 0 would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File png = new File("target/player.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // The check comes after the screenshot, so the picture is saved even when the state is
        // wrong.
        assertEquals(2, host.player.getPlayState());
        host.stop();
    }
}
