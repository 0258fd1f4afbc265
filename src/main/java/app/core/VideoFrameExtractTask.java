/*
 * Background task that samples a video between a start and an end second and turns the frames into
 * MainActivity frames. onPreExecute shows a cancellable progress dialog. doInBackground steps
 * through the video at frameDelay and drops frames identical to the last kept one. It scales kept
 * frames to the size worked out from the first, saves them as JPEG files and posts progress
 * through progressHandler. onPostExecute spreads the kept time span over the files as per-frame
 * durations and adds them to the activity, or shows a failure toast. Cancelling the dialog stops
 * the loop through onCancel.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.selsalia.apngmaker.MainActivity;

public class VideoFrameExtractTask extends AsyncTask implements AppStrings,DialogInterface.OnCancelListener{

    public final MainActivity mainActivity;
    public final Context context;

    public String[] outputPaths;
    public long startUs;
    public long endUs;
    public ProgressDialog progressDialog;
    public String progressMessage;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the task. The dialog
     * message is therefore set there, while progressMessage is written from the background thread.
     */
    public Handler progressHandler = new Handler(){
        @Override
        public void handleMessage(Message message){
            progressDialog.setMessage(progressMessage);
        }
    };
    /**
     * Earliest and latest elapsedMs values of kept frames; onPostExecute turns their span into
     * durations.
     */
    public float minTimestamp;
    public float maxTimestamp;
    /**
     * 99999 means no scaling. The constructor maps a passed 99999 to 1000, and the loop sets it
     * back to 99999 when the first frame already fits.
     */
    public int maxSize;
    public int videoWidth;
    public int videoHeight;

    @Override
    public Object doInBackground(Object[] params) {
        // params[0] is a URI string, not a file path; it is parsed with Uri.parse.
        String videoPath = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
            retriever.setDataSource(this.context, Uri.parse(videoPath));
        }
        catch(Exception e){
            try{
                retriever.release();
            }
            catch(IOException ignored){

            }
            // false sends onPostExecute down the failure path.
            return false;
        }
        List<String> images = new ArrayList<String>();
        long msTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // The frame count is parsed as an int; without that key (before Android 9, or in some
        // videos) it is taken from the 16.7 ms sampling floor below.
        String frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
        float totalFrame = (frameCount != null) ? Integer.parseInt(frameCount) : msTime / 16.7f;
        // Example: 10000 ms over 300 frames gives about 33.3 ms per frame, or 30 fps.
        float frameDelay = (float)msTime / totalFrame;
        // Sampling is capped near 60 fps. For example, 5000 ms over 600 frames gives 8.3 ms, which
        // is raised to 16.7.
        if(16.7f > frameDelay){
            frameDelay = 16.7f;
        }
        float framesPerSecond = 1000.0f / frameDelay;
        float elapsedMs = 0.0f;
        // This is computed while startUs and endUs still hold seconds and serves only as the
        // progress denominator. For example, 30 fps × (10 − 2) s gives 240.
        int estimatedFrames = (int)(framesPerSecond * (this.endUs - this.startUs));
        // From here on, startUs and endUs hold microseconds.
        this.startUs = this.startUs * 1000L * 1000L;
        this.endUs = this.endUs * 1000L * 1000L;
        long totalTime = msTime * 1000L;
        // The end is clamped to the video's duration, also in microseconds.
        if(totalTime < this.endUs){
            this.endUs = totalTime;
        }
        Bitmap oldBmp = null;
        Bitmap newBmp = null;
        Matrix matrix = null;
        // outCount is 1 until the first frame is kept, and 1 marks that first frame below.
        int outCount = 1;
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        String timestamp = sdf.format(date);
        // Both values start outside any reachable value, so the first kept frame sets them.
        this.minTimestamp = this.endUs + 1000000L;
        this.maxTimestamp = -1.0f;
        // totalFrame is an upper bound; the end-time check usually stops the loop first.
        for(int i=0;i<totalFrame; i++){
            // Cleared images make the method return false. After cancel, AsyncTask does not call
            // onPostExecute.
            if(isCancelled()){
                images.clear();
                break;
            }
            // Multiplying by 1000 turns elapsedMs into microseconds before the start offset is
            // added.
            long current = (long)(elapsedMs * 1000.0f + this.startUs);
            if(this.endUs < current){
                break;
            }
            this.progressMessage = i + " / " + estimatedFrames;
            this.progressHandler.sendEmptyMessage(0);
            // elapsedMs is advanced before the save, so the stored timestamps are one step past
            // each frame's actual time.
            elapsedMs += frameDelay;

            Bitmap bmp = null;
            try{
                // OPTION_CLOSEST returns the frame nearest the time, not just the nearest sync
                // frame.
                bmp = retriever.getFrameAtTime(current, MediaMetadataRetriever.OPTION_CLOSEST);
            }
            catch(Exception e){

            }
            // A failed fetch skips this time step without changing oldBmp, so the next frame is
            // compared with the last kept one.
            if(bmp == null){
                newBmp = null;
                continue;
            }
            boolean isSameImage = false;
            // The first frame has nothing to compare against.
            if(1 != outCount){ //2枚目以降
                isSameImage = bmp.sameAs(oldBmp);
            }
            if(isSameImage){
                newBmp = bmp;
                continue; //画像が同一の場合は次へ
            }
            if(elapsedMs < this.minTimestamp){
                this.minTimestamp = elapsedMs;
            }
            if(elapsedMs > this.maxTimestamp){
                this.maxTimestamp = elapsedMs;
            }
            // Scale is decided once, from the first kept frame. For example, 1920×1080 with
            // maxSize 480 gives a scale of 0.25 and 480×270 output.
            if(1 == outCount){
                int width = bmp.getWidth();
                int height = bmp.getHeight();
                if(width > this.maxSize || height > this.maxSize){
                    float scale;
                    if(width > height){
                        scale = (float)this.maxSize / width;
                    }
                    else{
                        scale = (float)this.maxSize / height;
                    }
                    matrix = new Matrix();
                    matrix.postScale(scale, scale);
                }
                else{
                    this.maxSize = 99999;
                }
            }
            if(this.maxSize != 99999){
                newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            else{
                newBmp = bmp;
            }
            // Every added frame is reported with the first kept frame's size.
            if(1 == outCount){
                this.videoWidth = newBmp.getWidth();
                this.videoHeight = newBmp.getHeight();
            }
            //保存フラグ
            boolean isSaved = false;

            //リソース名保存
            // The name is the run timestamp plus a six-digit counter, e.g. ...000001, so files
            // stay in order and one run does not clash with itself.
            String fileName = timestamp + String.format("%1$06d", outCount);
            //フォルダ取得、保存
            File path = this.mainActivity.getFilesDir();
            if(!path.exists()){
                path.mkdir();
            }
            // openFileOutput writes into getFilesDir, so this path names the same file.
            String saveTo = (new File(path, fileName)).toString();
            FileOutputStream fo = null;
            try{
                fo = this.mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
                // JPEG quality 85.
                newBmp.compress(Bitmap.CompressFormat.JPEG, 85, fo);
                isSaved = true;
            }
            catch (IOException e){
                isSaved = false;
            }
            finally{
                if(fo != null){
                    try{
                        fo.close();
                    }
                    catch(IOException e){

                    }
                }
                fo = null;
            }
            // A failed write is left out of the list, but outCount still advances, which leaves a
            // gap in the file numbers.
            if(isSaved){
                images.add(saveTo);
            }
            // The unscaled source is kept for the next sameAs comparison.
            oldBmp = bmp;
            outCount++;
        }
        if(newBmp != null){
            newBmp.recycle();
        }
        if(oldBmp != null){
            oldBmp.recycle();
        }
        try{
            retriever.release();
        }
        catch(IOException e){

        }
        String[] savePaths;
        // No saved frames counts as failure.
        if(images.size() >= 1){
            savePaths = new String[images.size()];
            Iterator<String> it = images.iterator();
            int index = 0;
            while(it.hasNext()){
                savePaths[index] = it.next();
                index++;
            }
        }
        else{
            return false;
        }
        this.outputPaths = savePaths;
        return true;
    }

    //キャンセル処理
    @Override
    public void onCancel(DialogInterface dialog){
        // cancel(true) may interrupt the background thread; isCancelled in the loop then stops
        // sampling.
        cancel(true);
        dismissProgressDialog();
        this.mainActivity.setControlsEnabled(true);
        this.mainActivity.refreshPreview();
        boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
        int index = !isJa ? 1 : 0;
        Toast.makeText(this.context, AppStrings.cancelledMessage[index], Toast.LENGTH_SHORT).show();
    }

    //進行中ダイアログ削除処理
    public final void dismissProgressDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    //処理完了後の後処理
    @Override
    public void onPostExecute(Object result) {
        boolean isSuccess = (Boolean)result;
        if (isSuccess) {
            int frameCount = this.outputPaths.length;
            // The span goes from ms to units of 1/60 s. For example, min 33.3 and max 2033.3 give
            // 2000 ms, or 120 units; over 40 frames the average is 3.0.
            float logicalDuration = (this.maxTimestamp - this.minTimestamp) / 1000.0f * 60.0f;
            double avgDuration = logicalDuration / frameCount;
            int baseDuration = (int)avgDuration;
            double nextDouble = avgDuration - baseDuration;
            double currentDouble = nextDouble;
            int lastRound = 0;
            for (String path : this.outputPaths) {
                int nextRound;
                int duration;
                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                // The fractional part builds up in currentDouble, and a frame gets +1 each time
                // its integer part passes lastRound. For example, an average of 2.5 gives base 2
                // and fraction 0.5, so durations run 2, 3, 2, 3 and so on.
                if ((int) currentDouble > lastRound) {
                    nextRound = lastRound + 1;
                    duration = baseDuration + 1;
                } else {
                    nextRound = lastRound;
                    duration = baseDuration;
                }
                currentDouble += nextDouble;
                // Durations are never below 1, even when the average rounds to 0.
                if (duration == 0) {
                    duration++;
                }
                this.mainActivity.addFrame(uri, this.videoWidth, this.videoHeight, duration);
                lastRound = nextRound;
            }
            this.mainActivity.selectLastFrame();
        } else {
            // On failure the preview is refreshed, the controls are re-enabled and a localized
            // toast is shown.
            this.mainActivity.refreshPreview();
            this.mainActivity.setControlsEnabled(true);
            boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
            int index = !isJa ? 1 : 0;
            Toast.makeText(this.context.getApplicationContext(), AppStrings.failedMessage[index], Toast.LENGTH_SHORT).show();
        }
        dismissProgressDialog();
    }

    /**
     * Start and end come in as seconds and are scaled to microseconds in doInBackground.
     */
    public VideoFrameExtractTask(Context context, long startSecond, long endSecond, int maxSize){
        this.context = context;
        // The context must be a MainActivity; the cast throws for any other type.
        this.mainActivity = (MainActivity)this.context;
        this.startUs = startSecond;
        this.endUs = endSecond;
        this.maxSize = maxSize;
        // A passed 99999 becomes a 1000-pixel cap here.
        if(99999 == this.maxSize){
            this.maxSize = 1000;
        }
    }

    @Override
    public void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);
        boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
        int index = !isJa ? 1 : 0;
        this.progressDialog.setTitle(AppStrings.progressTitle[index]);
        this.progressDialog.setMessage(".........");
        // Back can cancel the dialog but a touch outside cannot, and cancelling goes to onCancel.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(this);
        this.progressDialog.show();
    }
}
