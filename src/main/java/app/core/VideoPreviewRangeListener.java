/*
 * Checks the start and end minute and second fields against the video's length, then stores the
 * range on the activity. It then opens a resolution picker titled with the video size, and the
 * pick goes to VideoPreviewOptionListener. Any failed check shows showInputError and returns,
 * leaving the activity's range unchanged.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

import jp.selsalia.apngmaker.R;
import jp.selsalia.apngmaker.VideoPreviewActivity;

public class VideoPreviewRangeListener implements DialogInterface.OnClickListener{

    public final VideoPreviewActivity activity;
    public final EditText startMinuteInput;
    public final EditText startSecondInput;
    public final int maxMinutes;
    public final EditText endMinuteInput;
    public final EditText endSecondInput;

    public VideoPreviewRangeListener(VideoPreviewActivity activity, EditText startMinuteInput, EditText startSecondInput, int maxMinutes, EditText endMinuteInput, EditText endSecondInput){
        this.activity = activity;
        this.startMinuteInput = startMinuteInput;
        this.startSecondInput = startSecondInput;
        this.maxMinutes = maxMinutes;
        this.endMinuteInput = endMinuteInput;
        this.endSecondInput = endSecondInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Once set, this flag skips every later parse, so Integer.parseInt never sees text that
        // failed isInteger.
        boolean inputError = false;

        String startMinuteText = startMinuteInput.getText().toString();
        String startSecondText = startSecondInput.getText().toString();
        if(!VideoPreviewActivity.isInteger(startMinuteText) || !VideoPreviewActivity.isInteger(startSecondText)){
            inputError = true;
        }

        long startSecond = 0;
        if(!inputError){
            int startMinutes = Integer.parseInt(startMinuteText);
            int startSeconds = Integer.parseInt(startSecondText);
            // Example: 1 minute 30 seconds gives 90.
            startSecond = startMinutes * 60 + startSeconds;
            // Seconds must be 0–59, minutes at most maxMinutes, and the total within
            // durationSeconds.
            if(startMinutes < 0 || startMinutes > this.maxMinutes || startSeconds < 0 || startSeconds > 59 || startSecond < 0 || startSecond > this.activity.durationSeconds){
                inputError = true;
            }
        }

        String endMinuteText = endMinuteInput.getText().toString();
        String endSecondText = endSecondInput.getText().toString();
        long endSecond = 0;
        if(!inputError){
            if(!VideoPreviewActivity.isInteger(endMinuteText) || !VideoPreviewActivity.isInteger(endSecondText)){
                inputError = true;
            }
        }

        if(!inputError){
            int endMinutes = Integer.parseInt(endMinuteText);
            int endSeconds = Integer.parseInt(endSecondText);
            endSecond = endMinutes * 60 + endSeconds;
            // The end must be strictly after the start, so an equal start and end is rejected.
            if(endMinutes < 0 || endMinutes > this.maxMinutes || endSeconds < 0 || endSeconds > 59 || endSecond <= startSecond || endSecond > this.activity.durationSeconds){
                inputError = true;
            }
        }

        if(inputError){
            VideoPreviewActivity.showInputError(this.activity);
            return;
        }

        // The range is written only after every check has passed.
        this.activity.startSecond = startSecond;
        this.activity.endSecond = endSecond;

        // The title shows the video's width × height.
        String message = this.activity.videoWidth + " x " + this.activity.videoHeight;
        boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
        new AlertDialog.Builder(this.activity)
                .setTitle(message)
                .setItems(AppStrings.resolutionChoices[isJa ? 0 : 1], new VideoPreviewOptionListener(this.activity))
                .setNegativeButton(this.activity.getString(R.string.cancel), null)
                .show();
        // The save button is enabled as soon as the picker is shown, before any choice is made.
        this.activity.saveButton.setEnabled(true);
    }
}
