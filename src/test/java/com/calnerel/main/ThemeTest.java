/*
 * Robolectric tests, rendered with native graphics, that launch the player through AppHost and
 * identify the images shown by their hue: image() reads a bitmap's centre pixel, and shown()
 * unwraps an ImageView's drawable first. waitFor advances the main looper in small steps while
 * real time passes, and nextInterval moves the player's shared counter near the next background
 * change. openChooser repeats Android's lifecycle order for starting ChoiceThemeActivity and
 * records the started intent and controllers, which a test later uses to send the result back.
 * setUp makes a fresh AppHost for each test and tearDown stops it; tests that simulate a restart
 * replace host with a new one.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.entity.ThemeEntity;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.minyue.pianosong.R;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Themes from the app's start: the background's server images in turn, the theme chooser with its
 * thumbnails, ad rows and locks, the picked theme kept by the player, and save photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    /** AppHost's jpgs; image i has hue 36 * i. */
    static final String[] IMAGES = {"L_FGXZ_01", "L_FGXZ_02", "L_FGXZ_03", "L_FGXZ_04", "L_FGXZ_05", "forest1", "forest2", "sea1", "sea2", "snow1"};
    /**
     * Replaced during a test when a restart is simulated, so tearDown always stops the latest
     * host.
     */
    AppHost host;
    /**
     * Set by each test's launch; menu() and background() read views from it.
     */
    PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** The AppHost image a bitmap shows, by its colour; "" for any other. */
    static String image(Bitmap bitmap) {
        // Only the centre pixel is read, so edges, borders or a fading frame do not affect the
        // result.
        float[] hsv = new float[3];
        Color.colorToHSV(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), hsv);
        // i is the nearest multiple of 36 degrees, wrapped into 0..9. For example, hue 108 gives i
        // = 3, which is accepted as IMAGES[3] "L_FGXZ_04" if saturation is within 0.05 of 0.6. Hue
        // 100 gives i = 3, but it is 8 degrees off, so "" is returned.
        int i = Math.round(hsv[0] / 36f) % 10;
        return Math.abs(hsv[0] - i * 36) < 3 && Math.abs(hsv[1] - 0.6f) < 0.05f ? IMAGES[i] : "";
    }

    /** The image an ImageView shows; Glide's cross-fade puts it last in a TransitionDrawable. */
    static String shown(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // TransitionDrawable is a LayerDrawable, and its top layer is the newest image, so the
        // picture being faded in counts as shown.
        if (drawable instanceof LayerDrawable) drawable = ((LayerDrawable) drawable).getDrawable(((LayerDrawable) drawable).getNumberOfLayers() - 1);
        return drawable instanceof BitmapDrawable ? image(((BitmapDrawable) drawable).getBitmap()) : "";
    }

    /** Runs the main looper about as fast as real time (the player's ticks are real seconds). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each 40 ms of looper time and a 20 ms real sleep, so a condition
        // still false after 16 s of looper time fails the assertion below.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the player's one-second ticks count on to the next background change. */
    void nextInterval() throws InterruptedException {
        AppState state = AppState.getInstance();
        // The next multiple of 90 above the counter: 95 gives a target of 180 and sets the counter
        // to 178; 0 gives 90 and sets it to 88. The last two steps are left to the player's own
        // ticks, so its change logic runs when the boundary is crossed.
        int target = (state.counter / 90 + 1) * 90;
        state.counter = target - 2;
        waitFor(() -> AppState.getInstance().counter >= target);
    }

    void menu(int label) {
        // Opens the more-options popup and clicks the entry whose text equals the label's string;
        // if no entry matches, the test fails with that text.
        activity.findViewById(R.id.btnShowMoreSpinner).performClick();
        ListView list = activity.findViewById(R.id.pop_ListView_1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(activity.getString(label))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(activity.getString(label));
    }

    ImageView background() {
        return activity.findViewById(R.id.backgroundImageView);
    }

    @Test
    public void backgroundShowsEachImageOfTheThemeInTurnEveryInterval() throws Exception {
        // A theme of 2 images, then on a new start one of 3: each image in turn, then the first again.
        for (String[] theme : new String[][]{{"forest1", "forest2"}, {"sea1", "sea2", "snow1"}}) {
            // The "Theme" preference, with its image names joined by "|", is read when the next
            // launch starts.
            new Helper(RuntimeEnvironment.getApplication()).saveStringData("Theme", String.join("|", theme));
            activity = host.launch();
            AppHost.run(2000);
            // Before the first interval ends, no server image is on the background.
            assertEquals("", shown(background()));
            // i runs up to theme.length inclusive, so the last pass wraps back to theme[0]:
            // forest1, forest2, forest1, then sea1, sea2, snow1, sea1.
            for (int i = 0; i <= theme.length; i++) {
                nextInterval();
                String image = theme[i % theme.length];
                waitFor(() -> shown(background()).equals(image));
            }
            // Home: no activity of the app is started, and the app counts as in the background.
            host.controller.pause().stop();
            assertTrue(AppExtend.lifecycle.isInBackground());
            // The host is torn down and replaced, so the next theme is read on a truly new start.
            host.controller.destroy();
            host.stop();
            host = new AppHost();
        }
    }

    /**
     * Set by openChooser and used later to finish the chooser's lifecycle and to send its result
     * to the player.
     */
    ActivityController<ChoiceThemeActivity> chooserController;
    ChoiceThemeActivity chooser;
    IntentForResult started;

    /** In Android's order: the player is paused, the chooser comes up, then the player is stopped. */
    ViewGroup openChooser() throws Exception {
        menu(R.string.function_choose_theme);
        started = shadowOf(activity).getNextStartedActivityForResult();
        host.controller.pause();
        chooserController = Robolectric.buildActivity(ChoiceThemeActivity.class, started.intent).setup();
        chooser = chooserController.get();
        host.controller.stop();
        ViewGroup rows = chooser.findViewById(R.id.rv_theme);
        // Rows are filled asynchronously after setup, so the test waits for the first one.
        waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        AppHost.run(100); // past a pending frame's sync barrier, which holds the button's message
    }

    @Test
    public void chooserShowsServerThemesWithAdRowsAndPickedThemeStaysWithPlayer() throws Exception {
        StringBuilder themes = new StringBuilder();
        // The chooser shuffles the themes; each has an L_FGXZ image, so its list is over the 10
        // characters the player needs to keep a saved theme on a restart.
        for (int i = 0; i < 12; i++) {
            // Theme i is named "Theme i", has the code "t" + i, and holds IMAGES[i % 10] and
            // IMAGES[(i + 5) % 10]. For example, i = 7 gives "sea1.jpg|L_FGXZ_03.jpg", and i = 0
            // gives "L_FGXZ_01.jpg|forest1.jpg".
            themes.append(i == 0 ? "[" : ",").append("{\"Name\":\"Theme ").append(i).append("\",\"Theme\":\"t").append(i)
                    .append("\",\"Images\":\"").append(IMAGES[i % 10]).append(".jpg|").append(IMAGES[(i + 5) % 10]).append(".jpg\"}");
        }
        host.write("playerbgimages/Theme.json", themes + "]");
        activity = host.launch();
        AppHost.run(2000);
        // The play list loads the native ads when it goes to the background.
        activity.findViewById(R.id.btnPlaylist).performClick();
        // Pausing the built playlist activity loads the native ads that the chooser's ad rows
        // need.
        Robolectric.buildActivity(PlayListActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().pause();
        ViewGroup rows = openChooser();
        // Ads after every five themes: at 5 and 11 of 14 rows.
        assertEquals(14, rows.getChildCount());
        for (int i = 0; i < 14; i++) {
            View row = rows.getChildAt(i);
            assertEquals(i + "", i == 5 || i == 11, row instanceof NativeAdView);
            if (i == 5 || i == 11) continue;
            // Because of the shuffle, each row's expected name and image come from its tagged
            // ThemeEntity. Dropping the "t" from the code gives the number in the name.
            ThemeEntity theme = (ThemeEntity) row.getTag();
            assertEquals("Theme " + theme.theme.substring(1), ((TextView) row.findViewById(R.id.tv_theme_name)).getText());
            String first = theme.images.substring(0, theme.images.indexOf(".jpg"));
            waitFor(() -> shown(row.findViewById(R.id.iv_theme)).equals(first));
            // The lock: even positions from 2 while a rewarded ad is ready.
            assertEquals(i + "", i > 0 && i % 2 == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_lock).getVisibility());
        }
        // Row 1 has an odd position, so it has no lock and can be used directly.
        View picked = rows.getChildAt(1);
        ThemeEntity theme = (ThemeEntity) picked.getTag();
        picked.performClick();
        // The message counts the theme's images, and every theme built here has 2.
        assertEquals("Use this theme of 2 pictures?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(chooser.isFinishing());
        // The chooser pauses, the player restarts, gets the result, resumes; then the chooser stops.
        chooserController.pause();
        host.controller.restart();
        shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        host.controller.resume();
        chooserController.stop().destroy();
        String first = theme.images.substring(0, theme.images.indexOf(".jpg"));
        waitFor(() -> shown(background()).equals(first));
        // The saved preference is the theme's image list with every ".jpg" removed, still joined
        // by "|".
        assertEquals(theme.images.replace(".jpg", ""), new Helper(activity).loadStringData("Theme"));

        // A restart keeps the theme: its first image is the next background.
        host.controller.pause().stop().destroy();
        host.stop();
        host = new AppHost();
        activity = host.launch();
        AppHost.run(2000);
        nextInterval();
        waitFor(() -> shown(background()).equals(first));
    }

    @Test
    public void lockedThemeUnlocksAfterRewardedAd() throws Exception {
        activity = host.launch();
        AppHost.run(2000);
        ViewGroup rows = openChooser();
        // Row 2 is the first even position from 2, so it is locked while a rewarded ad is ready.
        View locked = rows.getChildAt(2);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_lock).getVisibility());
        ThemeEntity theme = (ThemeEntity) locked.getTag();
        locked.performClick();
        assertEquals(chooser.getString(R.string.watchShortToActiveTheme, theme.Size()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        // After the rewarded prompt's neutral button, "yes" is stored under the theme's code,
        // which marks it unlocked.
        assertEquals("yes", new Helper(chooser).loadStringData(theme.theme));
        assertEquals(chooser.getString(R.string.congrate_theme_actived).replace("#", theme.Size() + ""),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Under it, the use dialog of the unlocked theme.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The newest dialog is the congratulation, so the use dialog is the one before it. Its
        // neutral button returns the theme as the "data" extra.
        click(dialogs.get(dialogs.size() - 2), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(theme.name, ((ThemeEntity) shadowOf(chooser).getResultIntent().getSerializableExtra("data")).name);
    }

    @Test
    public void savePhotoWritesBackgroundToDownloads() throws Exception {
        activity = host.launch();
        AppHost.run(2000);
        // With no saved theme, the first interval shows "L_FGXZ_01".
        nextInterval();
        waitFor(() -> shown(background()).equals("L_FGXZ_01"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        menu(R.string.function_savePhoto);
        // Gives the save time to download, write the file and show its message.
        AppHost.run(9000);
        File[] files = downloads.listFiles();
        // Exactly one file, named after the shown image; decoding it gives the same hue, and its
        // path was handed to the media scanner.
        assertEquals(1, files.length);
        assertEquals("L_FGXZ_01.jpg", files[0].getName());
        assertEquals("L_FGXZ_01", image(BitmapFactory.decodeFile(files[0].getPath())));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
        // Then the saved message, or now and then the review prompt.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.equals(activity.getString(R.string.SavedPhotoSuccessfully))
                || message.equals(activity.getString(R.string.text_gotoreview)));
    }
}
