/*
 * Robolectric tests that drive MainActivity through its views, list callbacks and dialogs. They
 * check the frame list (selection, preview, per-frame delay, move, remove, reverse, clear), the
 * saved default delay and loop count, the storage permission flow and the license dialog. start()
 * must run first because it stores the activity in the field that every other helper reads.
 * addFrames gives each frame a distinct width, so frames() can show the list order as a string.
 * click and confirm idle the main looper after each action so that posted work and dialogs finish
 * before anything is asserted.
 */
package jp.selsalia.apngmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.ToIntFunction;

import app.core.AppStrings;
import app.core.DisplayConfig;
import app.core.FrameInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test begins with storage permission granted, so start() does not request it; the
        // refusal test denies it again before starting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, as a real launch would.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private Uri png(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough: only the file's pixel size matters, and compressing it
            // gives a PNG that can be decoded later.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void addFrames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Widths 40+i act as frame identities (three frames give 40, 41, 42), and the last
            // argument i+1 becomes the delay, which is why the batch test expects the first
            // frame's delay to be 1.
            activity.addFrame(png("f" + i + ".png", 40 + i, 30), 40 + i, 30, i + 1);
        }
        // The list is refreshed once after all frames are added; the position label reads "3" only
        // after this call.
        activity.refreshList();
    }

    private String frames(ToIntFunction<FrameInfo> value) {
        // Joins one field of every frame in list order into a string such as "[40, 41, 42]", so a
        // single assertEquals checks both order and content.
        return Arrays.toString(activity.frames.stream().mapToInt(value).toArray());
    }

    private AlertDialog click(int id) {
        activity.findViewById(id).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void confirm(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now, such as dialog display and
        // the list's posted updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSavedSettingsAndMeasuresTheDisplayOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The values are written with commit() before start(), so they are already stored when the
        // activity reads them during creation.
        context.getSharedPreferences("SP_NAME_DELAY", Context.MODE_PRIVATE).edit().putInt("SP_KEY_DELAY", 5).commit();
        context.getSharedPreferences("SP_NAME_LOOP", Context.MODE_PRIVATE).edit().putInt("SP_KEY_LOOP", 3).commit();
        start();
        assertEquals("5" + AppStrings.DELAY_UNIT[1], text(R.id.main_tv_delay_default));
        assertEquals("3", text(R.id.main_tv_loop));
        assertTrue(activity.frameListView.isDragEnabled());
        assertTrue(DisplayConfig.width > 0);
        // The measured display width must also be persisted, and it must equal the value held in
        // DisplayConfig.
        assertEquals(DisplayConfig.width, context.getSharedPreferences("SP_NAME_DISPLAY_SIZE", Context.MODE_PRIVATE)
                .getInt("SP_KEY_DISPLAY_SIZE_WIDTH", 0));
        // Null here shows that no permission request was made, because setUp granted the
        // permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusedStoragePermissionEndsTheActivity() {
        // Overrides the grant from setUp, so start() has to ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The test passes the denied result in directly with request code 0; nothing answers the
        // request on its own.
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(AppStrings.PERMISSION_DENIED[1], ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frameListSelectsPreviewsSetsDelayMovesAndRemoves() throws Exception {
        start();
        // With three frames added, the position label shows the last frame, "3". Clicking row 0
        // then shows "1", and tapping the preview moves it on to "2".
        addFrames(3);
        assertEquals("3", text(R.id.main_tv_position));
        activity.frameListView.performItemClick(null, 0, 0);
        assertEquals(0, activity.selectedIndex);
        assertEquals("1", text(R.id.main_tv_position));
        activity.previewImage.performClick();
        assertEquals("2", text(R.id.main_tv_position));

        // The long-click listener is called directly on row 2, and the delay dialog it opens is
        // confirmed with "7".
        activity.frameListView.getOnItemLongClickListener().onItemLongClick(activity.frameListView, null, 2, 2);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppStrings.DELAY_TITLE[1][1], shadowOf(dialog).getTitle().toString());
        confirm(dialog, "7");
        assertEquals(7, activity.frames.get(2).delay);

        // Moving row 0 to row 2 turns widths 40, 41, 42 into 41, 42, 40. The selection ends on
        // index 2, where the moved frame now sits.
        activity.frameListView.moveItem(0, 2);
        assertEquals("[41, 42, 40]", frames(f -> f.width));
        assertEquals(2, activity.selectedIndex);

        // Removing row 2 (width 40) leaves [41, 42] and moves the selection to index 1, the last
        // remaining row. idle() lets the removal run.
        activity.frameListView.removeItem(2);
        idle();
        assertEquals("[41, 42]", frames(f -> f.width));
        assertEquals(1, activity.selectedIndex);
        activity.frameListView.removeItem(0);
        idle();
        activity.frameListView.removeItem(0);
        idle();
        // Once the last frame is removed, the preview drawable must be cleared to null.
        assertEquals(0, activity.getFrameCount());
        assertNull(activity.previewImage.getDrawable());
    }

    @Test
    public void removingARowAboveKeepsTheSelectedFrame() throws Exception {
        start();
        addFrames(3);
        // Selects the frame with width 41 at index 1, then removes the row above it.
        activity.frameListView.performItemClick(null, 1, 1);
        activity.frameListView.removeItem(0);
        // The list's remove animation ends only when the clock moves past its duration.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        idle();
        // Width 41 here means selectedIndex was moved down to 0 so that it still points at the
        // same frame.
        assertEquals(41, activity.frames.get(activity.selectedIndex).width);
    }

    @Test
    public void frameThatCannotBeOpenedLeavesNoRecycledPreview() throws Exception {
        start();
        addFrames(2);
        // Deleting the backing file makes frame 0 impossible to open. The preview must then hold a
        // BitmapDrawable whose bitmap is null.
        new File(activity.frames.get(0).uri.getPath()).delete();
        activity.frameListView.performItemClick(null, 0, 0);
        assertNull(((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap());
    }

    @Test
    public void reverseAndClear() throws Exception {
        start();
        addFrames(3);
        // Reversing [40, 41, 42] gives [42, 41, 40].
        click(R.id.main_ib_reverse);
        assertEquals("[42, 41, 40]", frames(f -> f.width));

        AlertDialog dialog = click(R.id.main_ib_clear);
        assertEquals(AppStrings.CLEAR_CONFIRM[1], shadowOf(dialog).getMessage().toString());
        // Confirming clear empties the list and the preview; the clear button is still enabled
        // afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, activity.getFrameCount());
        assertNull(activity.previewImage.getDrawable());
        assertTrue(activity.clearButton.isEnabled());
    }

    @Test
    public void defaultDelayIsSavedAndBadInputRejected() {
        start();
        // "12" is saved to preferences and shown with the DELAY_UNIT[1] suffix.
        confirm(click(R.id.main_tv_delay_default), "12");
        assertEquals(12, activity.getSharedPreferences("SP_NAME_DELAY", Context.MODE_PRIVATE).getInt("SP_KEY_DELAY", 0));
        assertEquals("12" + AppStrings.DELAY_UNIT[1], text(R.id.main_tv_delay_default));
        // Both a negative value and 70000 are rejected with the invalid-input toast, and
        // defaultDelay stays at 12.
        for (String bad : new String[] {"-4", "70000"}) {
            // Resetting the toasts means each round checks only the toast that its own input
            // produced.
            ShadowToast.reset();
            confirm(click(R.id.main_tv_delay_default), bad);
            assertEquals(AppStrings.INVALID_INPUT[1], ShadowToast.getTextOfLatestToast());
            assertEquals(12, activity.defaultDelay);
        }
    }

    /**
     * Fills the start, end and delay fields of the batch form and presses the positive button.
     */
    private void batch(String start, String end, String delay) {
        AlertDialog dialog = click(R.id.main_tv_delay_batch);
        View form = shadowOf(dialog).getView();
        ((EditText) form.findViewById(R.id.batch_form_et_start)).setText(start);
        ((EditText) form.findViewById(R.id.batch_form_et_end)).setText(end);
        ((EditText) form.findViewById(R.id.batch_form_et_delay)).setText(delay);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void batchDelaySetsTheRangeAndRejectsBadInput() throws Exception {
        start();
        // With no frames in the list, the batch view shows the no-frame toast instead of a form.
        activity.findViewById(R.id.main_tv_delay_batch).performClick();
        assertEquals(AppStrings.noFrameMessage[1], ShadowToast.getTextOfLatestToast());

        addFrames(4);
        // Positions are counted from 1. A range of 2 to 9 on four frames sets frames 2 to 4 to
        // delay 9 and leaves frame 1 at 1, so an end beyond the frame count is accepted.
        batch("2", "9", "9");
        assertEquals("[1, 9, 9, 9]", frames(f -> f.delay));
        ShadowToast.reset();
        // Rejected inputs are: empty start, empty end, start after end, a range starting at 5 when
        // there are four frames, and a delay that is not a number.
        String[][] bad = {{"", "3", "5"}, {"2", "", "5"}, {"3", "2", "5"}, {"5", "5", "5"}, {"1", "2", "x"}};
        for (String[] input : bad) {
            batch(input[0], input[1], input[2]);
            // The message argument names the failing input if this check fails.
            assertEquals(String.join(",", input), AppStrings.INVALID_INPUT[1], ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // None of the rejected attempts changed any delay.
        assertEquals("[1, 9, 9, 9]", frames(f -> f.delay));
        assertTrue(activity.batchDelayText.isEnabled());
    }

    @Test
    public void loopCountIsSavedAndBadInputRejected() {
        start();
        // Loop count 4 is saved and shown. The input "abc" then gives the invalid-input toast and
        // leaves loopCount at 4.
        confirm(click(R.id.main_tv_loop), "4");
        assertEquals(4, activity.getSharedPreferences("SP_NAME_LOOP", Context.MODE_PRIVATE).getInt("SP_KEY_LOOP", 0));
        assertEquals("4", text(R.id.main_tv_loop));
        confirm(click(R.id.main_tv_loop), "abc");
        assertEquals(AppStrings.INVALID_INPUT[1], ShadowToast.getTextOfLatestToast());
        assertEquals(4, activity.loopCount);
    }

    @Test
    public void licenseShowsTheNotice() {
        start();
        AlertDialog dialog = click(R.id.main_ib_license);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Apache License, Version 2.0"));
    }
}
