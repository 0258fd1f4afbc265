/*
 * Shows a preview page from the app's assets together with figures passed in the launching intent:
 * resolution, frame count, time and file size. It can also copy a file from the app's files
 * directory, named after DisplayConfig.pageVersion, into the shared Pictures collection. When
 * DisplayConfig.adMode is 0 the top label is handed to an ad load listener and an ad click
 * listener; otherwise it shows a premium message and saves on a tap. A successful save flips
 * adMode between 0 and 1 and stores it through ConfigUtils. The source file is deleted in
 * onDestroy, so a save has to happen while this screen is alive.
 */
package jp.selsalia.apngmaker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import c.b.b.a.a.a0.a_2;
import c.b.b.a.e.a.hn2;

import app.core.AppStrings;
import app.core.ConfigUtils;
import app.core.DisplayConfig;
import app.core.WebViewAdLoadListener;
import app.core.WebViewAdClickListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WebViewActivity extends Activity implements AppStrings {

    public TextView adTextView;
    public WebView webView;
    public a_2 rewardedAd;
    public File tempFile;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_main);

        adTextView = (TextView)findViewById(R.id.web_view_tv_ad);
        if (DisplayConfig.adMode == 0) {
            // The local object is built, given a request and a WebViewAdLoadListener for this
            // activity, and only then stored in the rewardedAd field.
            a_2 rewardedAd = new a_2(this, "ca-app-pub-0000000000000000/0000000000");
            c.b.b.a.a.e.a_2 builder = new c.b.b.a.a.e.a_2();
            final hn2 request = new hn2(builder.a);
            rewardedAd.a.a(request, new WebViewAdLoadListener(this));
            this.rewardedAd = rewardedAd;
            adTextView.setOnClickListener(new WebViewAdClickListener(this));
        } else {
            // Index 0 only for a default locale equal to Locale.JAPAN, 1 for every other locale.
            int langNum = 1;
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                langNum = 0;
            }
            adTextView.setText(premiumMessages[langNum]);
            adTextView.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            saveToGallery();
                        }
                    }
            );
            // Made visible only in this branch; in ad mode the label's visibility is left to the
            // layout and the listeners.
            adTextView.setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();
        int width = intent.getIntExtra("width", 0);
        int height = intent.getIntExtra("height", 0);
        // frameSize falls back to 1 and the other figures to 0 when the extra is absent.
        int frameSize = intent.getIntExtra("frameSize", 1);
        int animatedTime = intent.getIntExtra("animatedTime", 0);
        int fileSize = intent.getIntExtra("fileSize", 0);

        webView = (WebView)findViewById(R.id.web_view_wv_preview);
        // Passing true also clears cached files on disk, so a page loaded through the same URL is
        // fetched fresh.
        webView.clearCache(true);
        StringBuilder urlBuilder;
        // Portrait images get the vertical page and square or landscape ones the horizon page: 480
        // x 640 loads vertical, 640 x 640 loads horizon, and with pageVersion 3 the URL ends in
        // "horizon3.html".
        if (width < height) {
            urlBuilder = new StringBuilder("file:///android_asset/vertical");
        } else {
            urlBuilder = new StringBuilder("file:///android_asset/horizon");
        }
        urlBuilder.append(DisplayConfig.pageVersion);
        urlBuilder.append(".html");
        webView.loadUrl(urlBuilder.toString());

        TextView resolutionText = (TextView)findViewById(R.id.web_view_tv_resolution);
        resolutionText.setText(width + " x " + height);
        TextView frameSizeText = (TextView)findViewById(R.id.web_view_tv_frame_size);
        int langNum = 1;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            langNum = 0;
        }
        frameSizeText.setText(frameSize + frameSizeUnits[langNum]);
        TextView animatedTimeText = (TextView)findViewById(R.id.web_view_tv_animated_time);
        // The count is divided by 60 and shown with two decimals in the default locale, so 150
        // displays as 2.50 followed by the unit text.
        float time = (float)animatedTime / 60;
        langNum = 1;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            langNum = 0;
        }
        StringBuilder timeStr = new StringBuilder(String.format("%.2f", time));
        timeStr.append(animatedTimeUnits[langNum]);
        animatedTimeText.setText(timeStr.toString());
        TextView fileSizeText = (TextView)findViewById(R.id.web_view_tv_file_size);
        // Decimal kilobytes with two truncated digits; 12345 bytes shows "12.34 KB" and 12050
        // shows "12.05 KB".
        fileSizeText.setText((fileSize/1000) + "." + String.format("%02d", (fileSize%1000)/10) + " KB");

        ImageButton reloadButton = (ImageButton)findViewById(R.id.web_view_ib_reload);
        reloadButton.setOnClickListener(
                // 再読み込み
                new View.OnClickListener() {
                    public void onClick(View v) {
                        webView.reload();
                    }
                }
        );

        int pageVersion = DisplayConfig.pageVersion;
        File filesDir = this.getFilesDir();
        // The same path is read by saveToGallery and deleted in onDestroy; with pageVersion 3 it
        // is the file "3" in the app's files directory.
        tempFile = new File(filesDir, pageVersion + "");

        // Keeps the screen on while the preview is showing; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // tempFile is set in onCreate and is removed when the screen closes, whether or not it was
        // saved.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void saveToGallery() {
        Date date = new Date();
        // Names use a second-level timestamp with a literal ".png"; "kk" writes hours 1 to 24, so
        // the hour after midnight appears as 24, and two saves in the same second get the same
        // name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss'.png'");
        String fileName = format.format(date);

        // From Android Q the file goes through MediaStore into Pictures/APNG, and IS_PENDING 1
        // keeps the entry hidden until it is written and cleared below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            ContentResolver resolver = getContentResolver();

            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/APNG");
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

            Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri != null) {
                try {
                    FileInputStream in = new FileInputStream(tempFile);
                    final BufferedInputStream bs = new BufferedInputStream(in);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    // The whole file is read into memory in 32 KB chunks and then written to the
                    // new entry in one call.
                    final byte[] buffer = new byte[32768];
                    int size;
                    while ((size = bs.read(buffer)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                    bos.flush();
                    bs.close();

                    OutputStream os = resolver.openOutputStream(uri);
                    os.write(bos.toByteArray());
                    os.close();
                } catch (Exception e) {
                    // Nothing was saved: the pending entry goes and the failure is shown.
                    resolver.delete(uri, null, null);
                    showSaveFailed();
                    return;
                }
                // Clearing IS_PENDING publishes the finished image to other apps.
                values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
        } else {
            // Before Q the file is copied straight into Pictures/apng, with mkdir creating only
            // that last folder, and then registered by path.
            File storageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "apng");
            if ( !storageDir.exists() ) {
                storageDir.mkdir();
            }

            File file = new File(storageDir, fileName);
            try {
                FileChannel src = new FileInputStream(
                        tempFile).getChannel();
                FileChannel dst = new FileOutputStream(
                        file).getChannel();
                // transferTo copies from offset 0 for the full source size into the new file.
                src.transferTo(0, src.size(), dst);
                src.close();
                dst.close();
            } catch (IOException e) {
                // A missing or partial copy is not registered.
                file.delete();
                showSaveFailed();
                return;
            }

            String filepath = file.toString();
            ContentValues values = new ContentValues();
            ContentResolver resolver = getContentResolver();
            String filename = new File( filepath ).getName();
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.TITLE, filename);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.ImageColumns.DATA, filepath);
            long now = System.currentTimeMillis();
            // DATE_MODIFIED is stored in seconds, so the milliseconds are divided by 1000.
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now/1000);
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        Toast.makeText(getApplicationContext(), fileName, Toast.LENGTH_SHORT)
                .show();
        // Toggles the stored mode: 0 becomes 1 and 1 becomes 0, and the value is saved so it
        // persists.
        DisplayConfig.adMode = (DisplayConfig.adMode + 1) % 2;
        ConfigUtils.saveAdMode(this, DisplayConfig.adMode);
    }

    /**
     * Shows the failure text, index 0 for a default locale equal to Locale.JAPAN and 1 otherwise.
     */
    public final void showSaveFailed() {
        Toast.makeText(getApplicationContext(), failedMessage[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1],
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Static entry point that runs saveToGallery on the given activity.
     */
    public static void requestSave(WebViewActivity activity) {
        activity.saveToGallery();
    }
}
