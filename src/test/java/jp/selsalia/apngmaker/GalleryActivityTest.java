/*
 * Tests the gallery flow from MainActivity's image button to the frames added back in
 * MainActivity, using a content provider registered under the "media" authority. Helpers open the
 * gallery and keep its request, tap grid cells, read the number labels on visible cells, and press
 * Add to read the returned URIs. The tests cover selection numbering and select-all, saving a sort
 * choice and reloading, default delay input, back navigation, and cancelling the loading dialog.
 */
package jp.selsalia.apngmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppStrings;
import app.core.ConfigUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// thumbnails go through ImageDecoder, which decodes only in NATIVE mode
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    /**
     * Content provider serving five image rows in two folders. Rows are sorted on the column named
     * in the sort argument and filtered by folder when a selection argument is present.
     */
    public static class Media extends ContentProvider {
        static final List<String> COLS = Arrays.asList("_id", "relative_path", "title", "date_modified");
        /**
         * Each row follows the COLS order: id, folder, title, modified time. Id 5 has a row but no
         * readable file.
         */
        static final Object[][] ROWS = {{1L, "Pictures/A/", "c", 20L}, {2L, "Pictures/A/", "a", 30L},
            {3L, "Pictures/A/", "b", 10L}, {5L, "Pictures/A/", "e", 5L}, {4L, "DCIM/B/", "d", 40L}};
        /**
         * The sort argument of the most recent query, kept for the sort test.
         */
        static String order;

        public boolean onCreate() { return true; }

        @SuppressWarnings("unchecked")
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            order = sort;
            // The sort argument must read "column asc" or "column desc", and the column name picks
            // the value compared.
            String[] o = sort.split(" ");
            int c = COLS.indexOf(o[0]);
            List<Object[]> rows = new ArrayList<>();
            for (Object[] r : ROWS) {
                // With selection arguments, only rows whose relative_path equals the first
                // argument are kept; the selection text itself is ignored.
                if (args == null || r[1].equals(args[0])) rows.add(r);
            }
            Comparator<Object[]> cmp = Comparator.comparing(r -> (Comparable<Object>) r[c]);
            rows.sort(o[1].equals("desc") ? cmp.reversed() : cmp);
            MatrixCursor m = new MatrixCursor(proj);
            for (Object[] r : rows) {
                Object[] v = new Object[proj.length];
                // Copies only the requested columns, in projection order.
                for (int i = 0; i < v.length; i++) v[i] = r[COLS.indexOf(proj[i])];
                m.addRow(v);
            }
            return m;
        }

        public String getType(Uri uri) { return "image/png"; }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Image 5 can't be opened, so the gallery treats it as unresolved and never numbers
            // it.
            if (uri.getLastPathSegment().equals("5")) throw new FileNotFoundException();
            File f = new File(getContext().getCacheDir(), "p.png");
            // Every other id serves the same blank 4 x 3 PNG, written once to the cache folder.
            if (!f.exists()) {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new FileNotFoundException();
                }
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity main;
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() {
        // AsyncTask jobs run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState("mounted");
        Robolectric.setupContentProvider(Media.class, "media");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the gallery as a user would and checks it was started for a result with request code
     * 3. The saved request is used later to deliver the gallery's result back to main.
     */
    private GalleryActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tv_image).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(3, request.requestCode);
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, request.intent).setup().get();
        idle();
        return g;
    }

    /**
     * Clicks grid cells by position and idles after each, so each click's work finishes.
     */
    private static void tap(GalleryActivity g, int... positions) {
        for (int p : positions) {
            g.gridView.performItemClick(null, p, p);
            idle();
        }
    }

    /**
     * Joins the number label of each visible cell, where empty means unselected. So "2,,1,," means
     * cell 2 was picked first and cell 0 second.
     */
    private static String numbers(GalleryActivity g) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.gridView.getChildCount(); i++) {
            sb.append(((TextView) g.gridView.getChildAt(i).findViewById(R.id.gallery_tv_num)).getText()).append(',');
        }
        return sb.toString();
    }

    /**
     * Presses Add and returns the "filePath" array from the finished gallery's result.
     */
    private static String[] add(GalleryActivity g) {
        g.findViewById(R.id.gallery_tv_add).performClick();
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        return shadowOf(g).getResultIntent().getStringArrayExtra("filePath");
    }

    /**
     * The URI string the gallery returns for a media id.
     */
    private static String uri(long id) {
        return "content://media/external/images/media/" + id;
    }

    @Test
    public void addsSelectedImagesAsFramesWithDefaultDelay() {
        GalleryActivity g = open();
        // Saved after the gallery has opened, yet the frames below still get 7, so the default
        // delay is read after that point.
        main.getSharedPreferences("SP_NAME_DELAY", Context.MODE_PRIVATE).edit().putInt("SP_KEY_DELAY", 7).commit();
        assertEquals(Arrays.asList("B", "A"), g.directoryNames);
        tap(g, 1);
        assertEquals("A", ((TextView) g.findViewById(R.id.gallery_tv_directory)).getText().toString());
        // Folder A sorted by title ascending, a, b, c, e, gives ids 2, 3, 1, 5.
        assertEquals(Arrays.asList(2L, 3L, 1L, 5L), g.imageIds);
        tap(g, 2, 0);
        // Tapping cell 2 and then cell 0 numbers id 1 first and id 2 second.
        assertEquals("2,,1,,", numbers(g));
        String[] files = add(g);
        // URIs come back in selection order, not grid order.
        assertArrayEquals(new String[] {uri(1), uri(2)}, files);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(g).getResultIntent());
        idle();
        assertEquals(2, main.frames.size());
        assertEquals(uri(1), main.frames.get(0).uri.toString());
        assertEquals(uri(2), main.frames.get(1).uri.toString());
        // Frames take the saved default delay, and their 4 x 3 size comes from the served PNG.
        assertEquals(7, main.frames.get(1).delay);
        assertEquals(4, main.frames.get(0).width);
        assertEquals(3, main.frames.get(0).height);
        // The last added frame is selected, and the position label counts from 1.
        assertEquals(1, main.selectedIndex);
        assertEquals("2", ((TextView) main.findViewById(R.id.main_tv_position)).getText().toString());
    }

    @Test
    public void numbersStayConsecutiveAndAllSkipsUnresolved() {
        GalleryActivity g = open();
        // The first tap opens folder A. Cells 2, 0 and 1 are then numbered 1 to 3, while cell 3,
        // id 5, stays unnumbered because its file can't be opened.
        tap(g, 1, 2, 0, 1, 3);
        assertEquals("2,3,1,,", numbers(g));
        // Deselecting the first pick closes the gap, so the remaining picks renumber to 1 and 2.
        tap(g, 2);
        assertEquals("1,2,,,", numbers(g));
        // Select-all numbers cells in grid order and skips the unresolved cell.
        g.findViewById(R.id.gallery_tv_all).performClick();
        idle();
        assertEquals("1,2,3,,", numbers(g));
        assertArrayEquals(new String[] {uri(2), uri(3), uri(1)}, add(g));
    }

    @Test
    public void sortChoiceIsSavedAndImagesReload() {
        GalleryActivity g = open();
        // Opening folder A queries with the default sort, title ascending.
        tap(g, 1);
        assertEquals("title asc", Media.order);
        g.findViewById(R.id.gallery_tv_sort).performClick();
        idle();
        // Item 3 is date descending.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        // The saved sort mode equals the chosen item's index.
        assertEquals(3, ConfigUtils.loadSortMode(g));
        assertEquals("date_modified desc", Media.order);
        // Folder A by modified time descending, 30, 20, 10, 5, gives ids 2, 1, 3, 5.
        assertEquals(Arrays.asList(2L, 1L, 3L, 5L), g.imageIds);
    }

    /**
     * Opens the delay dialog, types text into its EditText and presses the positive button.
     */
    private static void typeDelay(GalleryActivity g, String text) {
        g.findViewById(R.id.gallery_tv_delay).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void validDelayIsSavedAndShown() {
        GalleryActivity g = open();
        typeDelay(g, "12");
        assertEquals(12, ConfigUtils.loadDefaultDelay(g));
        // The button shows the saved delay followed by its unit.
        assertEquals("12" + AppStrings.DELAY_UNIT[1], g.delayButton.getText().toString());
    }

    @Test
    public void badDelayShowsToast() {
        GalleryActivity g = open();
        // A negative number and empty text are both rejected.
        for (String bad : new String[] {"-3", ""}) {
            ShadowToast.reset();
            typeDelay(g, bad);
            assertEquals(AppStrings.INVALID_INPUT[1], ShadowToast.getTextOfLatestToast());
            // Nothing is saved, and the button keeps showing only the unit.
            assertEquals(0, ConfigUtils.loadDefaultDelay(g));
            assertEquals(AppStrings.DELAY_UNIT[1], g.delayButton.getText().toString());
        }
    }

    @Test
    public void backReturnsToFoldersThenToMain() {
        GalleryActivity g = open();
        // Enters folder A, then backs out of it.
        tap(g, 1);
        g.onBackPressed();
        idle();
        // The first back returns to folder mode and shows the folder title rather than closing the
        // gallery.
        assertEquals(0, g.viewMode);
        assertEquals(g.getString(R.string.directory), g.directoryView.getText().toString());
        assertEquals(Arrays.asList(4L, 1L), g.imageIds);
        assertFalse(g.isFinishing());
        // A second back finishes the gallery with RESULT_CANCELED; main then re-enables its image
        // button and adds no frames.
        g.onBackPressed();
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(g).getResultIntent());
        assertTrue(main.findViewById(R.id.main_tv_image).isEnabled());
        assertEquals(0, main.frames.size());
    }

    @Test
    public void cancellingLoadingFinishes() {
        // Replaces the executor with one that drops jobs, so loading never completes and its
        // dialog stays open to be cancelled.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        GalleryActivity g = open();
        // Cancelling the loading dialog finishes the gallery with RESULT_CANCELED.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
    }
}
