/*
 * Lets the user pick a start and end second inside a video whose URI string arrives as the
 * "videoPath" extra, then hands that range back to the caller. onCreate reads width, height and
 * duration through MediaMetadataRetriever and finishes at once if any of them cannot be read. It
 * then wires a seek bar and four step buttons that all move currentSecond and call seekToCurrent,
 * which moves the VideoView and refreshes the clock text. Two add buttons copy currentSecond into
 * startSecond or endSecond. The save button opens a dialog whose listeners receive this activity
 * and the text inputs, and returnResult sends the range back with RESULT_OK.
 */
package jp.selsalia.apngmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.core.AppStrings;
import app.core.VideoPreviewEnableListener;
import app.core.VideoPreviewRangeListener;
import app.core.VideoPreviewKeyListener;

import java.io.IOException;
import java.util.Locale;

public class VideoPreviewActivity extends Activity implements AppStrings {
    public VideoView videoView;
    public SeekBar seekBar;
    public TextView startTimeText;
    public TextView endTimeText;
    public TextView nowTimeText;
    public ImageButton startAddButton;
    public ImageButton endAddButton;
    public ImageButton previousButton;
    public ImageButton rewindButton;
    public ImageButton fastForwardButton;
    public ImageButton nextButton;
    public ImageButton saveButton;

    public long durationSeconds;
    public int maxMinutes;
    public int maxSeconds;
    public long currentSecond;
    public long startSecond;
    public long endSecond;
    public Uri videoUri;
    public int videoWidth;
    public int videoHeight;

    /**
     * Re-enables the save button, which the save click disables while its dialog is open, and
     * shows the input error text. Index 0 is used only when the default locale equals Locale.JAPAN
     * (language and country both), so a bare Japanese locale with no country gets index 1.
     */
    public static void showInputError(VideoPreviewActivity activity) {
        activity.saveButton.setEnabled(true);
        int langNum = 1;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            langNum = 0;
        }
        Toast.makeText(activity.getApplicationContext(), inputErrorMessages[langNum], Toast.LENGTH_SHORT)
                .show();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_preview_main);

        videoUri = Uri.parse(getIntent().getStringExtra("videoPath"));
        boolean isSuccess = true;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // When opening fails, the retriever is released here and isSuccess turns false, so the
            // release in the block below is skipped and the activity finishes.
            retriever.setDataSource(this, videoUri);
        } catch (Exception e) {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            isSuccess = false;
        }
        if (isSuccess) {
            // A file without width, height or duration (audio only, say) finishes like one that
            // cannot be opened.
            try {
                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // Duration comes in milliseconds and is rounded up to whole seconds, so 61500 ms
                // gives 62 s and 125000 ms gives 125 s.
                durationSeconds = (long)Math.ceil(Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000);
            } catch (RuntimeException e) {
                isSuccess = false;
            }
            // Runs whether or not the parsing above succeeded, so the retriever is released on
            // both paths.
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
        if (!isSuccess) {
            finish();
            return;
        }

        videoView = (VideoView)findViewById(R.id.video_preview_vv_preview);
        videoView.setVideoURI(videoUri);
        // The full length split into minutes and seconds for display; 125 s gives 2 and 5, shown
        // as "002 : 05".
        maxMinutes = (int)(durationSeconds/60);
        maxSeconds = (int)(durationSeconds%60);
        currentSecond = 0;
        startSecond = 0;
        // The range starts as the whole video, from 0 to the rounded-up duration.
        endSecond = durationSeconds;

        nowTimeText = (TextView)findViewById(R.id.video_preview_now_time_tv);
        startTimeText = (TextView)findViewById(R.id.video_preview_start_time_set_tv);
        seekBar = (SeekBar)findViewById(R.id.video_preview_seek_bar);
        // One seek bar step is one second, so progress runs from 0 to durationSeconds.
        seekBar.setMax((int)durationSeconds);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    // Does the same update as onProgressChanged, using the progress at the moment
                    // the drag starts.
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        long newValue = seekBar.getProgress();
                        if (newValue != currentSecond) {
                            currentSecond = newValue;
                            // Minutes are padded to three digits and seconds to two, so 65 s shows
                            // "001 : 05".
                            String minuteText = String.format("%1$03d", currentSecond/60);
                            String secondText = String.format("%1$02d", (currentSecond%60));
                            nowTimeText.setText(minuteText + " : " + secondText);
                            seekToCurrent();
                        }
                    }
                    // Also fires when a step button calls setProgress, but by then currentSecond
                    // already equals progress, so the guard stops a second seek.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        long newValue = progress;
                        if (newValue != currentSecond) {
                            currentSecond = newValue;
                            String minuteText = String.format("%1$03d", currentSecond/60);
                            String secondText = String.format("%1$02d", (currentSecond%60));
                            nowTimeText.setText(minuteText + " : " + secondText);
                            seekToCurrent();
                        }
                    }
                }
        );

        endTimeText = (TextView)findViewById(R.id.video_preview_end_time_set_tv);
        StringBuilder maxMSBuilder = new StringBuilder();
        maxMSBuilder.append(String.format("%1$03d", maxMinutes));
        maxMSBuilder.append(" : ");
        maxMSBuilder.append(String.format("%1$02d", maxSeconds));
        endTimeText.setText(maxMSBuilder.toString());
        TextView durationText = (TextView)findViewById(R.id.video_preview_end_time_tv);
        durationText.setText(maxMSBuilder.toString());

        previousButton = (ImageButton)findViewById(R.id.video_preview_previous);
        previousButton.setImageResource(android.R.drawable.ic_media_previous);
        previousButton.setOnClickListener(
                // ←
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Jumps back 10 s, clamped at zero: from 7 s it goes to -3 and then to 0.
                        // At 0 the click does nothing.
                        if (currentSecond != 0) {
                            currentSecond = currentSecond - 10;
                            if (currentSecond < 0) {
                                currentSecond = 0;
                            }
                            // Moving the bar here fires onProgressChanged, which sees the same
                            // value and skips its own seek.
                            seekBar.setProgress((int)currentSecond);
                            seekToCurrent();
                        }
                    }
                }
        );

        rewindButton = (ImageButton)findViewById(R.id.video_preview_rew);
        rewindButton.setImageResource(android.R.drawable.ic_media_rew);
        rewindButton.setOnClickListener(
                // ←
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Steps back one second; the guard at 0 means the value never goes
                        // negative here.
                        if (currentSecond != 0) {
                            currentSecond--;
                            if (currentSecond < 0) {
                                currentSecond = 0;
                            }
                            seekBar.setProgress((int)currentSecond);
                            seekToCurrent();
                        }
                    }
                }
        );

        fastForwardButton = (ImageButton)findViewById(R.id.video_preview_ff);
        fastForwardButton.setImageResource(android.R.drawable.ic_media_ff);
        fastForwardButton.setOnClickListener(
                // →
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Steps forward one second, clamped to the rounded-up duration.
                        if (currentSecond != durationSeconds) {
                            currentSecond++;
                            if (currentSecond > durationSeconds) {
                                currentSecond = durationSeconds;
                            }
                            seekBar.setProgress((int)currentSecond);
                            seekToCurrent();
                        }
                    }
                }
        );

        nextButton = (ImageButton)findViewById(R.id.video_preview_next);
        nextButton.setImageResource(android.R.drawable.ic_media_next);
        nextButton.setOnClickListener(
                // →
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Jumps ahead 10 s, clamped: with a 125 s video, 118 s becomes 128 and
                        // then 125.
                        if (currentSecond != durationSeconds) {
                            currentSecond = currentSecond + 10;
                            if (currentSecond > durationSeconds) {
                                currentSecond = durationSeconds;
                            }
                            seekBar.setProgress((int)currentSecond);
                            seekToCurrent();
                        }
                    }
                }
        );

        saveButton = (ImageButton)findViewById(R.id.video_preview_save);
        saveButton.setImageResource(android.R.drawable.ic_menu_save);
        saveButton.setOnClickListener(
                // 保存
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Stays disabled while the dialog is open; showInputError turns it back
                        // on.
                        saveButton.setEnabled(false);
                        LayoutInflater factory = LayoutInflater.from(VideoPreviewActivity.this);
                        View form = factory.inflate(R.layout.video_form, null);
                        TextView maxTimeView = (TextView)form.findViewById(R.id.video_time_max);
                        // The resource string is formatted with the whole minutes and leftover
                        // seconds of the duration.
                        String maxTime = VideoPreviewActivity.this.getString(R.string.video_time_max,
                                (durationSeconds/60), (durationSeconds%60));
                        maxTimeView.setText(maxTime);
                        EditText startMinuteInput = (EditText)form.findViewById(R.id.video_start_min);
                        EditText endMinuteInput = (EditText)form.findViewById(R.id.video_end_min);
                        EditText startSecondInput = (EditText)form.findViewById(R.id.video_start_sec);
                        EditText endSecondInput = (EditText)form.findViewById(R.id.video_end_sec);
                        // Whole minutes of the duration, passed to the range listener; a 125 s
                        // video gives 2.
                        int max = (int)(VideoPreviewActivity.this.durationSeconds / 60);
                        // The fields start with the current range split into unpadded minutes and
                        // seconds, so a start of 75 s shows 1 and 15.
                        startMinuteInput.setText(String.valueOf(startSecond/60));
                        startSecondInput.setText(String.valueOf(startSecond%60));
                        endMinuteInput.setText(String.valueOf(endSecond/60));
                        endSecondInput.setText(String.valueOf(endSecond%60));
                        AlertDialog.Builder dialog = new AlertDialog.Builder(VideoPreviewActivity.this)
                                .setTitle(R.string.video_title)
                                .setView(form)
                                .setPositiveButton(R.string.ok,
                                        new VideoPreviewRangeListener(VideoPreviewActivity.this,
                                                startMinuteInput, startSecondInput, max, endMinuteInput, endSecondInput)
                                )
                                .setNegativeButton("Cancel",
                                        new VideoPreviewEnableListener(VideoPreviewActivity.this)
                                )
                                .setOnKeyListener(
                                        new VideoPreviewKeyListener(VideoPreviewActivity.this)
                                );
                        // Touches outside the dialog and the back key do not dismiss it; key
                        // events go to the key listener instead.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
        );

        startAddButton = (ImageButton)findViewById(R.id.video_preview_start_add);
        startAddButton.setImageResource(android.R.drawable.ic_menu_add);
        startAddButton.setOnClickListener(
                // ＋（開始）
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (startSecond != currentSecond) {
                            // The start label is rewritten only when the value changes, in the
                            // same padded minute and second form.
                            startSecond = currentSecond;
                            String minuteText = String.format("%1$03d", startSecond/60);
                            String secondText = String.format("%1$02d", (startSecond%60));
                            startTimeText.setText(minuteText + " : " + secondText);
                        }
                    }
                }
        );

        endAddButton = (ImageButton)findViewById(R.id.video_preview_end_add);
        endAddButton.setImageResource(android.R.drawable.ic_menu_add);
        endAddButton.setOnClickListener(
                // ＋（終了）
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (endSecond != currentSecond) {
                            // Same as the start button, but for the end of the range.
                            endSecond = currentSecond;
                            String minuteText = String.format("%1$03d", endSecond/60);
                            String secondText = String.format("%1$02d", (endSecond%60));
                            endTimeText.setText(minuteText + " : " + secondText);
                        }
                    }
                }
        );

        // Puts the video at 0 and shows "000 : 00" before any user input.
        seekToCurrent();
    }

    /**
     * True only when Integer.parseInt accepts the text: "-5" passes, while null, "1.5", " 3" or
     * values beyond the int range give false.
     */
    public static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return(true);
        } catch(NumberFormatException e) {
            return(false);
        }
    }

    public final void seekToCurrent() {
        // Seconds become milliseconds for VideoView; the product is computed as a long and then
        // cast to int.
        videoView.seekTo((int)(currentSecond * 1000));
        String minuteText = String.format("%1$03d", currentSecond/60);
        String secondText = String.format("%1$02d", (currentSecond%60));
        nowTimeText.setText(minuteText + " : " + secondText);
    }

    /**
     * Start and end go out as long extras and the size as an int, under the names the caller must
     * read them by.
     */
    public void returnResult(int maxSize) {
        Intent intent = new Intent();
        intent.putExtra("videoStart", startSecond);
        intent.putExtra("videoEnd", endSecond);
        intent.putExtra("videoResize", maxSize);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back ends the screen with RESULT_CANCELED and an empty intent, so no range reaches the
     * caller.
     */
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Drops the view reference once the activity is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView = null;
        }
    }
}
