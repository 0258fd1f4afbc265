package jp.selsalia.apngmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppStrings;
import app.core.FrameInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the duration in ms, the frame count and an 800x400 size for the URI. A negative
     * value skips its key, so a frameCount of -1 leaves the frame count absent.
     */
    private Uri video(String name, long ms, int frameCount) {
        Uri uri = Uri.parse("content://media/external/video/media/" + name);
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT};
        long[] values = {ms, frameCount, 800, 400};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] >= 0) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, uri), keys[i], "" + values[i]);
            }
        }
        return uri;
    }

    /**
     * Registers a solid 800x400 bitmap of the given color at time us, in microseconds.
     */
    private void frame(Uri uri, long us, int color) {
        Bitmap b = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(ctx, uri), us, b);
    }

    private MainActivity main(boolean picker) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (picker) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = "com.example.gallery";
            ri.activityInfo.name = "com.example.gallery.Pick";
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_PICK).setType("video/*"), ri);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the activity started after the picked video is delivered: the preview launch, or
     * null if the video was rejected.
     */
    private IntentForResult pick(MainActivity main, Uri uri) {
        main.findViewById(R.id.main_tv_video).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        assertEquals(9, pick.requestCode);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Clicks a control and then checks the preview's current-time label.
     */
    private void click(Activity a, int id, String now) {
        a.findViewById(id).performClick();
        assertEquals(now, ((TextView) a.findViewById(R.id.video_preview_now_time_tv)).getText().toString());
    }

    private static String text(AlertDialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    @Test
    public void videoRangeBecomesFramesInList() throws Exception {
        // AsyncTask work runs inline, so the frame extraction finishes before the test continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Twelve frames in 2.7 s gives 225 ms per frame. The five colored bitmaps sit at 1.0,
        // 1.225, 1.45, 1.675 and 1.9 s.
        Uri uri = video("1", 2700, 12);
        frame(uri, 0, Color.BLACK);
        int[] colors = {Color.RED, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int i = 0; i < colors.length; i++) {
            frame(uri, 1000000 + i * 225000, colors[i]);
        }
        MainActivity main = main(true);
        IntentForResult started = pick(main, uri);
        assertEquals(10, started.requestCode);
        assertEquals(uri.toString(), started.intent.getStringExtra("videoPath"));

        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, started.intent).setup().get();
        // Starting at second 2: next goes to 3 and rewind goes back to 2, which is marked as the
        // end; previous goes to 0 and fast-forward to 1, which is marked as the start.
        preview.seekBar.setProgress(2);
        click(preview, R.id.video_preview_next, "000 : 03");
        click(preview, R.id.video_preview_rew, "000 : 02");
        click(preview, R.id.video_preview_end_add, "000 : 02");
        click(preview, R.id.video_preview_previous, "000 : 00");
        click(preview, R.id.video_preview_ff, "000 : 01");
        click(preview, R.id.video_preview_start_add, "000 : 01");
        assertEquals(1, preview.seekBar.getProgress());
        assertEquals("000 : 01", preview.startTimeText.getText().toString());
        assertEquals("000 : 02", preview.endTimeText.getText().toString());

        // The save form opens filled in with the chosen start of 1 s and end of 2 s.
        preview.findViewById(R.id.video_preview_save).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1", text(form, R.id.video_start_sec));
        assertEquals("2", text(form, R.id.video_end_sec));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the form opens a resolution list; its first item gives a videoResize of 240.
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppStrings.resolutionChoices[1][0], sizes.getListView().getAdapter().getItem(0));
        shadowOf(sizes).clickOnItem(0);
        idle();
        assertTrue(preview.isFinishing());
        Intent result = shadowOf(preview).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(1, result.getLongExtra("videoStart", -1));
        assertEquals(2, result.getLongExtra("videoEnd", -1));
        assertEquals(240, result.getIntExtra("videoResize", -1));

        // The preview's result is handed back to MainActivity as the answer to request 10.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        // The range from 1 s to 2 s must yield four frames: red, green, blue and white.
        int[] kept = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        int[] delays = {13, 14, 13, 14};
        assertEquals(kept.length, main.frames.size());
        for (int i = 0; i < kept.length; i++) {
            FrameInfo f = main.frames.get(i);
            assertEquals(delays[i], f.delay);
            // Resizing 800x400 to width 240 keeps the 2:1 ratio, so the height is 120.
            assertEquals(240, f.width);
            assertEquals(120, f.height);
            File file = new File(f.uri.getPath());
            assertEquals(ctx.getFilesDir(), file.getParentFile());
            byte[] jpeg = Files.readAllBytes(file.toPath());
            // FF D8 is the JPEG start-of-image marker, so the frame files are JPEGs.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
            Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(240, saved.getWidth());
            // Samples the center pixel and allows up to 16 per channel for JPEG loss.
            int p = saved.getPixel(120, 60);
            assertTrue(Math.abs(Color.red(p) - Color.red(kept[i])) < 16
                    && Math.abs(Color.green(p) - Color.green(kept[i])) < 16
                    && Math.abs(Color.blue(p) - Color.blue(kept[i])) < 16);
        }
        // After import, the selection is on the last added frame, shown as position "4".
        assertEquals(3, main.selectedIndex);
        assertEquals("4", main.positionText.getText().toString());
    }

    /**
     * Registers a black frame at 0 and a red one at startUs, picks the video, and then passes
     * MainActivity a one-second range at width 240 directly, without the preview.
     */
    private MainActivity extract(Uri uri, long startSec, long startUs) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        frame(uri, 0, Color.BLACK);
        frame(uri, startUs, Color.RED);
        MainActivity main = main(true);
        Intent range = new Intent().putExtra("videoStart", startSec).putExtra("videoEnd", startSec + 1);
        shadowOf(main).receiveResult(pick(main, uri).intent, Activity.RESULT_OK, range.putExtra("videoResize", 240));
        idle();
        return main;
    }

    @Test
    public void videoWithoutFrameCountStillGivesFrames() {
        // With no frame count key, one frame is still extracted from the range 0 to 1 s.
        MainActivity main = extract(video("5", 1000, -1), 0, 0);
        assertEquals(1, main.frames.size());
    }

    @Test
    public void rangePast35MinutesReadsItsOwnFrames() {
        // The video is 2,160,000 ms, which is 36 minutes. Second 2152 is 2,152,000,000 µs, more
        // than an int can hold, and one frame must be read at that time.
        MainActivity main = extract(video("6", 2160000, 2160), 2152, 2152000000L);
        assertEquals(1, main.frames.size());
    }

    @Test
    public void previewOfAFileWithoutVideoSizeFinishes() {
        // An audio URI with a duration but no video width or height; the preview must finish as
        // soon as it is created.
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        Intent intent = new Intent(ctx, VideoPreviewActivity.class).putExtra("videoPath", uri.toString());
        assertTrue(Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void noPickerAppShowsToast() {
        // With no picker registered, the click shows a toast and starts no activity.
        MainActivity main = main(false);
        main.findViewById(R.id.main_tv_video).performClick();
        assertEquals(AppStrings.NO_PICKER_APP[1], ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void zeroLengthOrUndecodableVideoIsTooShort() {
        // Both videos are rejected as too short: the first has a duration of 0, and the second has
        // 3000 ms of metadata but no decodable frame. No preview is started for either.
        Uri empty = video("2", 0, 1);
        frame(empty, 0, Color.RED);
        Uri noFrame = video("3", 3000, 30);
        MainActivity main = main(true);
        for (Uri uri : new Uri[] {empty, noFrame}) {
            ShadowToast.reset();
            assertNull(pick(main, uri));
            assertEquals(AppStrings.VIDEO_TOO_SHORT[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void badRangeShowsErrorAndEnablesSave() {
        // 200,000 ms is 3 min 20 s.
        Uri uri = video("4", 200000, 6000);
        Intent intent = new Intent(ctx, VideoPreviewActivity.class).putExtra("videoPath", uri.toString());
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        // The fields are start minutes, start seconds, end minutes and end seconds. The cases are:
        // an end before the start, an empty range, a seconds value of 60, empty start minutes, and
        // an end at 3:30, past the 3:20 duration.
        String[][] bad = {{"1", "0", "0", "59"}, {"1", "0", "1", "0"}, {"0", "60", "1", "30"},
                {"", "0", "1", "0"}, {"0", "0", "3", "30"}};
        int[] ids = {R.id.video_start_min, R.id.video_start_sec, R.id.video_end_min, R.id.video_end_sec};
        for (String[] in : bad) {
            ShadowToast.reset();
            // Save stays disabled while the form is open. After the error toast it is enabled
            // again, the form is closed, and the activity keeps running.
            preview.saveButton.performClick();
            assertFalse(preview.saveButton.isEnabled());
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            for (int i = 0; i < ids.length; i++) {
                ((EditText) form.findViewById(ids[i])).setText(in[i]);
            }
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(AppStrings.inputErrorMessages[1], ShadowToast.getTextOfLatestToast());
            assertTrue(preview.saveButton.isEnabled());
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertFalse(preview.isFinishing());
        }
    }
}
