/*
 * Robolectric tests of WebViewActivity. They cover the result numbers taken from intent extras,
 * the page chosen from the aspect ratio, and saving the APNG bytes into MediaStore. The Media
 * provider is registered under the "media" authority, so MediaStore inserts and file writes reach
 * it and are recorded. The file to save is written into the files directory under the name
 * DisplayConfig.pageVersion. The static DisplayConfig.adMode decides the path taken on click, and
 * its new value is checked both in memory and in preferences.
 */
package jp.selsalia.apngmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.DisplayConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Records the last values inserted and the last file opened for writing; when refuse is set,
     * insert returns null.
     */
    public static class Media extends ContentProvider {
        ContentValues inserted;
        File written;
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            // Keeps a copy, so later changes to the caller's ContentValues do not alter what the
            // test checks.
            inserted = new ContentValues(v);
            return refuse ? null : Uri.withAppendedPath(u, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri u, String mode) {
            try {
                // Each openFile call creates a fresh temp file in the cache directory, and written
                // points at the latest one.
                written = File.createTempFile("saved", ".png", getContext().getCacheDir());
                return ParcelFileDescriptor.open(written, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private Media media;
    private byte[] apng;

    @Before
    public void setUp() throws Exception {
        // Config is initialized first; the saved file's name then comes from
        // DisplayConfig.pageVersion.
        ConfigUtils.initConfig(app);
        media = Robolectric.setupContentProvider(Media.class, "media");
        // Any bytes would do; the test only compares the saved output with these bytes one by one.
        apng = new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(new File(app.getFilesDir(), String.valueOf(DisplayConfig.pageVersion)).toPath(), apng);
    }

    @After
    public void tearDown() {
        // adMode is static, so it is set back to 0 to keep it from carrying over into the next
        // test.
        DisplayConfig.adMode = 0;
    }

    @Test
    public void showsResultNumbersLoadsPageAndReloads() {
        WebViewActivity a = start(320, 240);

        // From the extras: 3 frames; animatedTime 90 shows as "1.50 s", that is 90/60; fileSize
        // 12050 shows as "12.05 KB", that is 12050/1000.
        assertEquals("320 x 240", text(a, R.id.web_view_tv_resolution));
        assertEquals("3 frames", text(a, R.id.web_view_tv_frame_size));
        assertEquals("1.50 s", text(a, R.id.web_view_tv_animated_time));
        assertEquals("12.05 KB", text(a, R.id.web_view_tv_file_size));
        assertEquals("file:///android_asset/horizon1.html", shadowOf(a.webView).getLastLoadedUrl());
        a.findViewById(R.id.web_view_ib_reload).performClick();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    }

    @Test
    public void portraitGetsVerticalPageAndSquareHorizontal() {
        // A portrait size of 240x320 gets the vertical page, and a square 240x240 gets the
        // horizontal one.
        assertEquals("file:///android_asset/vertical1.html", shadowOf(start(240, 320).webView).getLastLoadedUrl());
        assertEquals("file:///android_asset/horizon1.html", shadowOf(start(240, 240).webView).getLastLoadedUrl());
    }

    @Test
    public void saveModeSavesIntoPicturesAndSwitchesToAdMode() throws Exception {
        DisplayConfig.adMode = 1;
        WebViewActivity a = start(320, 240);
        // With adMode 1, clicking the ad text saves right away into Pictures/APNG under a 14-digit
        // .png name, which is also shown in the toast. It then sets adMode to 0 and saves that to
        // preferences.
        a.adTextView.performClick();
        idle();

        assertArrayEquals(apng, Files.readAllBytes(media.written.toPath()));
        assertEquals("Pictures/APNG", media.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String name = ShadowToast.getTextOfLatestToast();
        assertTrue(name, name.matches("\\d{14}\\.png"));
        assertEquals(name, media.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, DisplayConfig.adMode);
        assertEquals(0, app.getSharedPreferences("SP_NAME_AD", Context.MODE_PRIVATE).getInt("SP_KEY_AD", -1));
    }

    @Test
    public void refusedEntryIsNotUpdated() {
        // When insert returns null, no update is sent to the provider, but adMode still switches
        // to 0.
        media.refuse = true;
        DisplayConfig.adMode = 1;
        start(320, 240).adTextView.performClick();
        idle();

        assertTrue(shadowOf(app.getContentResolver()).getUpdateStatements().isEmpty());
        assertEquals(0, DisplayConfig.adMode);
    }

    @Test
    public void adModeRewardSavesAndSwitchesToSaveMode() throws Exception {
        DisplayConfig.adMode = 0;
        WebViewActivity a = start(320, 240);
        // With adMode 0 the ad text is visible. Clicking it saves the same bytes and sets adMode
        // to 1, both in memory and in preferences.
        assertEquals(View.VISIBLE, a.adTextView.getVisibility());
        a.adTextView.performClick();
        idle();

        assertArrayEquals(apng, Files.readAllBytes(media.written.toPath()));
        assertEquals(1, DisplayConfig.adMode);
        assertEquals(1, app.getSharedPreferences("SP_NAME_AD", Context.MODE_PRIVATE).getInt("SP_KEY_AD", -1));
    }

    private WebViewActivity start(int w, int h) {
        // The same extras are used by every test, so the numbers checked above come from here.
        Intent i = new Intent(app, WebViewActivity.class).putExtra("width", w).putExtra("height", h)
                .putExtra("frameSize", 3).putExtra("animatedTime", 90).putExtra("fileSize", 12050);
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    private static String text(WebViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
