/*
 * Builds an animated PNG from the main activity's frames off the UI thread. onPreExecute shows a
 * cancelable progress dialog. doInBackground renders each frame through encodeFrame and splits
 * that PNG into chunks. It rewrites them into one stream: frame 0's IHDR plus an acTL, then for
 * each frame an fcTL followed by IDAT for frame 0 or fdAT for later frames, and one closing IEND.
 * onPostExecute opens the preview with the size and byte count on success; on failure it
 * re-enables the controls and shows a toast. Cancelling the dialog cancels the task and restores
 * the screen at once.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Background task that draws every frame at one size, compresses each to PNG and joins them into
 * one APNG file in the app's files folder, then opens the result screen.
 */
public class ApngEncodeTask extends AsyncTask implements AppStrings,DialogInterface.OnCancelListener{

    /**
     * The fixed 8-byte PNG file header. It is written once at the start of the output and skipped
     * at the start of each encoded frame.
     */
    public static final byte[] PNG_SIGNATURE = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    public final MainActivity mainActivity;
    public final int width;
    public final int height;
    public final int maxSize;
    public final boolean sameSize;
    public final int loopCount;
    public final boolean rgb565;
    /**
     * Created in onPreExecute and dismissed in onCancel or onPostExecute.
     */
    public ProgressDialog progressDialog;
    /**
     * Set from the written file's length only when every frame succeeded, and then passed to
     * openPreview.
     */
    public int fileSize;

    public ApngEncodeTask(MainActivity mainActivity, int width, int height, int maxSize, boolean sameSize, int loopCount, boolean rgb565){
        this.mainActivity = mainActivity;
        this.width = width;
        this.height = height;
        this.maxSize = maxSize;
        this.sameSize = sameSize;
        this.loopCount = loopCount;
        this.rgb565 = rgb565;
    }

    @Override
    public void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.mainActivity);
        // Index 0 picks the Japanese text, index 1 the text for any other locale.
        boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
        this.progressDialog.setTitle(AppStrings.progressTitle[isJa ? 0 : 1]);
        this.progressDialog.setMessage(".........");
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(true);
        // Lets the back key cancel the task through onCancel, while taps outside the dialog are
        // ignored.
        this.progressDialog.setOnCancelListener(this);
        this.progressDialog.show();
    }

    @Override
    public Object doInBackground(Object[] params) {
        int frameCount = this.mainActivity.getFrameCount();
        // The output is named after the page version number, so each run overwrites the same file
        // in the app's files folder.
        File file = new File(this.mainActivity.getFilesDir(), String.valueOf(DisplayConfig.pageVersion));
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))){
            out.write(PNG_SIGNATURE);
            // APNG sequence numbers are shared by fcTL and fdAT chunks and rise by one across the
            // whole file; IDAT has none. For three frames this gives fcTL 0, IDAT, fcTL 1, fdAT 2,
            // fcTL 3, fdAT 4.
            int sequence = 0;
            for(int i=0; i<frameCount; i++){
                // Checked before each frame, so a cancel stops the work at the next frame
                // boundary; a cancelled AsyncTask then calls onCancelled instead of onPostExecute.
                if(isCancelled()){
                    return false;
                }
                // Delivered to onProgressUpdate on the UI thread, for example "2 / 3" while the
                // second of three frames is encoded.
                publishProgress(i + 1 + " / " + frameCount);
                byte[] png = encodeFrame(this.mainActivity.frames.get(i));
                if(png == null){
                    return false;
                }
                // Views the frame's bytes after its own signature. Each chunk is a 4-byte length,
                // a 4-byte type, the data and a 4-byte CRC, so at least 12 bytes remain while a
                // chunk is left.
                ByteBuffer chunks = ByteBuffer.wrap(png, PNG_SIGNATURE.length, png.length - PNG_SIGNATURE.length);
                boolean frameControlWritten = false;
                while(chunks.remaining() >= 12){
                    byte[] data = new byte[chunks.getInt()];
                    // The buffer wraps png at an offset, so its position indexes png directly. The
                    // type is read from the array there and the four bytes are skipped by hand.
                    String type = new String(png, chunks.position(), 4, StandardCharsets.US_ASCII);
                    chunks.position(chunks.position() + 4);
                    chunks.get(data);
                    // The frame's CRC is dropped, since writeChunk computes a new one for each
                    // chunk it writes.
                    chunks.getInt();
                    // Only frame 0's IHDR is kept. That works because every frame is drawn at
                    // width x height with one bitmap config, so their headers match. Chunks other
                    // than IHDR and IDAT, including each frame's IEND, are dropped.
                    if(type.equals("IHDR") && i == 0){
                        writeChunk(out, "IHDR", data);
                        // acTL: the number of frames and of plays, 0 playing forever.
                        writeChunk(out, "acTL", ByteBuffer.allocate(8).putInt(frameCount).putInt(this.loopCount).array());
                    }
                    else if(type.equals("IDAT")){
                        // An encoder may split one image over several IDAT chunks. Only the first
                        // gets an fcTL; the rest follow as more IDAT or fdAT data.
                        if(!frameControlWritten){
                            // fcTL: sequence, size, offsets 0, delay as delay / 60 s, dispose none,
                            // blend source.
                            writeChunk(out, "fcTL", ByteBuffer.allocate(26).putInt(sequence++)
                                    .putInt(this.width).putInt(this.height).putInt(0).putInt(0)
                                    .putShort((short)this.mainActivity.frames.get(i).delay).putShort((short)60)
                                    .put((byte)0).put((byte)0).array());
                            frameControlWritten = true;
                        }
                        // Frame 0's data stays in IDAT, so a viewer without APNG support shows it
                        // as a still PNG.
                        if(i == 0){
                            writeChunk(out, "IDAT", data);
                        }
                        else{
                            // fdAT carries the same compressed data as IDAT, prefixed by its own
                            // sequence number.
                            writeChunk(out, "fdAT", ByteBuffer.allocate(4 + data.length).putInt(sequence++).put(data).array());
                        }
                    }
                }
            }
            // An empty IEND closes the file; each frame's own IEND was skipped in the loop.
            writeChunk(out, "IEND", new byte[0]);
        }
        catch(IOException e){
            // Any write error turns into false; try-with-resources has already closed the stream.
            return false;
        }
        // Read after the stream has been closed, so the buffered bytes are flushed and counted.
        this.fileSize = (int)file.length();
        return true;
    }

    /**
     * Draws the frame on a width x height canvas, filled when all frames share one size and
     * otherwise fitted inside and centred, and compresses it to PNG; null when it can't be read.
     */
    public final byte[] encodeFrame(FrameInfo frame){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes large sources smaller first. A 1000 x 800 frame for 240 x 180 gives min(4, 4) =
        // 4, while a frame smaller than the target gives 0, which is clamped to 1.
        options.inSampleSize = Math.max(1, Math.min(frame.width / this.width, frame.height / this.height));
        Bitmap source = null;
        try(InputStream is = this.mainActivity.getContentResolver().openInputStream(frame.uri)){
            source = BitmapFactory.decodeStream(is, null, options);
        }
        catch(Exception e){
        }
        // A missing or undecodable image, or an exception while opening it, leaves source null,
        // and that fails the whole encode.
        if(source == null){
            return null;
        }
        Rect dst = new Rect(0, 0, this.width, this.height);
        if(!this.sameSize){
            // Fits the image inside while keeping its aspect. A 400 x 300 source on a 240 x 240
            // canvas gives scale 0.6, so a 240 x 180 rectangle spans y 30 to 210.
            float scale = Math.min((float)this.width / source.getWidth(), (float)this.height / source.getHeight());
            int w = Math.round(source.getWidth() * scale);
            int h = Math.round(source.getHeight() * scale);
            dst.set((this.width - w) / 2, (this.height - h) / 2, (this.width + w) / 2, (this.height + h) / 2);
        }
        // RGB_565 makes a smaller file with 16-bit colour and no alpha.
        Bitmap canvasBmp = Bitmap.createBitmap(this.width, this.height, this.rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        // Filtering smooths the scaling. When sameSize is false, the area outside dst keeps the
        // blank bitmap's initial pixels.
        new Canvas(canvasBmp).drawBitmap(source, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Recycled at once to free the decoded pixels before the next frame is decoded.
        source.recycle();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the pixels.
        canvasBmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        canvasBmp.recycle();
        return png.toByteArray();
    }

    /**
     * Writes one PNG chunk as the big-endian length of the data alone, the type, the data, and the
     * CRC-32 over type and data.
     */
    public static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException{
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        // CRC32 returns an unsigned 32-bit value in a long; the int cast keeps the low four bytes,
        // which writeInt writes big-endian.
        out.writeInt((int)crc.getValue());
    }

    @Override
    public void onProgressUpdate(Object[] values){
        // Runs on the UI thread with the single string passed to publishProgress.
        this.progressDialog.setMessage((String)values[0]);
    }

    //キャンセル処理
    @Override
    public void onCancel(DialogInterface dialog){
        cancel(true);
        dismissProgressDialog();
        // The screen is restored here because a cancelled task never reaches onPostExecute.
        this.mainActivity.setControlsEnabled(true);
        this.mainActivity.refreshPreview();
        boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
        Toast.makeText(this.mainActivity, AppStrings.cancelledMessage[isJa ? 0 : 1], Toast.LENGTH_SHORT).show();
    }

    public final void dismissProgressDialog(){
        // Guards the case where onPreExecute has not run.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPostExecute(Object result) {
        dismissProgressDialog();
        // The result is the Boolean returned by doInBackground.
        if (((Boolean)result).booleanValue()) {
            this.mainActivity.openPreview(this.width, this.height, this.mainActivity.getFrameCount(), this.fileSize);
        } else {
            this.mainActivity.refreshPreview();
            this.mainActivity.setControlsEnabled(true);
            boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
            Toast.makeText(this.mainActivity.getApplicationContext(), AppStrings.failedMessage[isJa ? 0 : 1], Toast.LENGTH_SHORT).show();
        }
    }
}
