/*
 * Drives ApngEncodeTask end to end through MainActivity's play button under Robolectric. Frames
 * are solid-colour PNGs written to the cache folder, and make clicks through the size and quality
 * dialogs. The AsyncTask executor runs each job at once, so encoding finishes inside the click.
 * read splits the output file into chunk types and bodies and checks the signature and every CRC.
 * decode rewraps one IDAT or fdAT body as a still PNG so its pixel colour can be checked.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import jp.selsalia.apngmaker.MainActivity;
import jp.selsalia.apngmaker.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics gives Bitmap real pixel data, so compressed frames decode back to their colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApngEncodeTaskTest {

    private static final byte[] SIG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private MainActivity main;
    /**
     * Filled by read with chunk types and bodies in file order, sharing one index.
     */
    private final List<String> types = new ArrayList<>();
    private final List<ByteBuffer> data = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs background work on the calling thread, so doInBackground completes within the
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void encodesEveryFrameWithItsDelayAndTheLoopCountThenOpensResult() throws Exception {
        // Delays in sixtieths of a second add up to 6 + 12 + 30 = 48, the animatedTime checked
        // below.
        int[] delays = {6, 12, 30};
        for (int i = 0; i < 3; i++) {
            main.addFrame(png("f" + i, COLORS[i], 400, 300), 400, 300, delays[i]);
        }
        main.loopCount = 3;
        // Size item 0 is 240 px and quality item 1 is full colour, so each 400 x 300 frame becomes
        // 240 x 180.
        make(0, 1);

        File file = new File(main.getFilesDir(), String.valueOf(DisplayConfig.pageVersion));
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(240, next.getIntExtra("width", 0));
        assertEquals(180, next.getIntExtra("height", 0));
        assertEquals(3, next.getIntExtra("frameSize", 0));
        assertEquals(48, next.getIntExtra("animatedTime", 0));
        assertEquals(file.length(), next.getIntExtra("fileSize", 0));

        read(file);
        // Only frame 0 keeps IHDR and IDAT; each later frame becomes an fcTL plus an fdAT.
        assertEquals("IHDR acTL fcTL IDAT fcTL fdAT fcTL fdAT IEND", String.join(" ", types));
        // IHDR byte 9 is the colour type; 6 means RGB with alpha, as ARGB_8888 produces.
        assertEquals(6, data.get(0).get(9));
        // acTL holds the frame count, then the loop count.
        assertEquals(3, data.get(1).getInt(0));
        assertEquals(3, data.get(1).getInt(4));
        for (int f = 0; f < 3; f++) {
            ByteBuffer fc = data.get(2 + 2 * f);
            ByteBuffer image = data.get(3 + 2 * f);
            // fcTL sequence numbers are 0, 1 and 3 because fdAT 2 sits between them; for f above 0
            // the number is 2f - 1.
            assertEquals(Math.max(0, 2 * f - 1), fc.getInt(0));
            assertEquals(240, fc.getInt(4));
            assertEquals(180, fc.getInt(8));
            // fcTL bytes 20 and 22 hold the delay numerator and denominator.
            assertEquals(delays[f], fc.getShort(20));
            assertEquals(60, fc.getShort(22));
            if (f > 0) {
                // fdAT starts with its own sequence number, 2 or 4; skipping those four bytes
                // leaves plain image data for decode.
                assertEquals(2 * f, image.getInt(0));
                image.position(4);
            }
            // Checks the centre pixel of the 240 x 180 frame.
            assertEquals(COLORS[f], decode(image).getPixel(120, 90));
        }
    }

    @Test
    public void smallerFileChoiceWritesRgbWithoutAlpha() throws Exception {
        main.addFrame(png("f", Color.BLUE, 8, 6), 8, 6, 5);
        // Size item 3 is 640 px and quality item 0 is the smaller-file choice.
        make(3, 0);

        read(new File(main.getFilesDir(), String.valueOf(DisplayConfig.pageVersion)));
        // Colour type 2 is RGB without alpha, as RGB_565 produces.
        assertEquals(2, data.get(0).get(9));
        // Body 3 is the IDAT, after IHDR, acTL and fcTL.
        assertEquals(Color.BLUE, decode(data.get(3)).getPixel(4, 3));
    }

    @Test
    public void unreadableFrameShowsFailedAndEnablesControls() throws Exception {
        main.addFrame(png("f", Color.RED, 8, 6), 8, 6, 5);
        // Points at a file that was never written, so encodeFrame returns null on the second frame
        // and the task fails.
        main.addFrame(Uri.fromFile(new File(main.getCacheDir(), "missing.png")), 8, 6, 5);
        make(0, 1);

        assertEquals(AppStrings.failedMessage[1], ShadowToast.getTextOfLatestToast());
        // No result screen is started after a failure.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(main.playButton.isEnabled());
    }

    @Test
    public void playWithoutFramesShowsNoFrameToast() {
        // With no frames the play button only shows a toast, so no dialog is created.
        main.playButton.performClick();
        idle();

        assertEquals(AppStrings.noFrameMessage[1], ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Writes a solid w x h PNG to the cache folder and returns its file URI.
     */
    private Uri png(String name, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(main.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /**
     * Clicks play, then the size item, then the quality item; idling after each click lets the
     * next dialog appear.
     */
    private void make(int size, int quality) {
        main.playButton.performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(size);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(quality);
        idle();
    }

    /**
     * After the 8-byte signature, each chunk is read as length, type, body and CRC, and every CRC
     * must match.
     */
    private void read(File file) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        byte[] sig = new byte[8];
        b.get(sig);
        assertArrayEquals(SIG, sig);
        while (b.hasRemaining()) {
            byte[] type = new byte[4];
            byte[] body = new byte[b.getInt()];
            b.get(type).get(body);
            CRC32 crc = new CRC32();
            crc.update(type);
            crc.update(body);
            assertEquals((int) crc.getValue(), b.getInt());
            types.add(new String(type, "US-ASCII"));
            data.add(ByteBuffer.wrap(body));
        }
    }

    /**
     * Builds a one-frame PNG from the first IHDR and the image bytes from idat's current position
     * onward, then decodes it. It reads data, so read must run first.
     */
    private Bitmap decode(ByteBuffer idat) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(SIG);
        chunk(out, "IHDR", data.get(0).array(), 0);
        chunk(out, "IDAT", idat.array(), idat.position());
        chunk(out, "IEND", new byte[0], 0);
        return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * Writes body from index from onward as one chunk with its CRC, which lets decode drop fdAT's
     * sequence prefix.
     */
    private static void chunk(DataOutputStream out, String type, byte[] body, int from) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body, from, body.length - from);
        out.writeInt(body.length - from);
        out.writeBytes(type);
        out.write(body, from, body.length - from);
        out.writeInt((int) crc.getValue());
    }

    /**
     * Runs pending main-thread work such as dialog display and AsyncTask callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
