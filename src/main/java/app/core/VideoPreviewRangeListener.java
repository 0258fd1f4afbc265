package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

import jp.selsalia.apngmaker.R;
import jp.selsalia.apngmaker.VideoPreviewActivity;

/**
 * Validates the start/end time range typed as minutes and seconds, stores it on the activity, then
 * asks for an output resolution.
 */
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
        // Once set, this flag skips every later parse, so Integer.valueOf never sees text that
        // failed isInteger.
        boolean inputError = false;

        String sts = startMinuteInput.getText().toString();
        String sss = startSecondInput.getText().toString();
        if(!VideoPreviewActivity.isInteger(sts) || !VideoPreviewActivity.isInteger(sss)){
            inputError = true;
        }

        long startSecond = 0;
        if(!inputError){
            int stm = Integer.valueOf(sts).intValue();
            int sss2 = Integer.valueOf(sss).intValue();
            // Seconds from minutes plus seconds, e.g. 2 min 5 s gives 125.
            startSecond = stm * 60 + sss2;
            // Seconds must be 0..59 and minutes at most maxMinutes; the start may equal the full
            // duration here, but then no end value can pass the check below.
            if(stm < 0 || stm > this.maxMinutes || sss2 < 0 || sss2 > 59 || startSecond < 0 || startSecond > this.activity.durationSeconds){
                inputError = true;
            }
        }

        String ets = endMinuteInput.getText().toString();
        String ess = endSecondInput.getText().toString();
        long endSecond = 0;
        if(!inputError){
            if(!VideoPreviewActivity.isInteger(ets) || !VideoPreviewActivity.isInteger(ess)){
                inputError = true;
            }
        }

        if(!inputError){
            int etm = Integer.valueOf(ets).intValue();
            int ess2 = Integer.valueOf(ess).intValue();
            endSecond = etm * 60 + ess2;
            // The end must be strictly after the start, so a zero-length range is rejected.
            if(etm < 0 || etm > this.maxMinutes || ess2 < 0 || ess2 > 59 || endSecond <= startSecond || endSecond > this.activity.durationSeconds){
                inputError = true;
            }
        }

        // Any invalid field drops the whole range and leaves the previous activity values
        // untouched.
        if(inputError){
            VideoPreviewActivity.showInputError(this.activity);
            return;
        }

        this.activity.startSecond = startSecond;
        this.activity.endSecond = endSecond;

        String message = this.activity.videoWidth + " x " + this.activity.videoHeight;
        // The flag is true when the locale is not Japanese, so index 1 is the non-Japanese entry
        // and 0 the Japanese one.
        boolean isJapan = !Locale.getDefault().equals(Locale.JAPAN);
        new AlertDialog.Builder(this.activity)
                .setTitle(message)
                .setItems(AppStrings.resolutionChoices[isJapan ? 1 : 0], new VideoPreviewOptionListener(this.activity))
                .setNegativeButton(this.activity.getString(R.string.cancel), null)
                .show();
        this.activity.saveButton.setEnabled(true);
    }
}
