/*
 * Starts building an APNG. With no frames it only shows the no-frame toast. Otherwise it disables
 * the controls and shows a non-cancelable list of sizes; a chosen size goes to
 * MainDialogChoiceListener and the cancel button to MainDialogCloseListener.
 */
package app.core.support;

import android.app.AlertDialog;
import android.view.View;

import java.util.Locale;

import app.core.AppStrings;
import app.core.MainDialogChoiceListener;
import app.core.MainDialogCloseListener;
import jp.selsalia.apngmaker.MainActivity;
import jp.selsalia.apngmaker.R;

/**
 * Asks for the maximum image size when there are frames, and otherwise shows a no-frame toast.
 */
public class MainPlayClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainPlayClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(this.activity.getFrameCount() == 0){
            this.activity.showToast(AppStrings.noFrameMessage);
            return;
        }
        // Disabled before the dialog appears; ApngEncodeTask re-enables them when encoding fails
        // or is cancelled.
        this.activity.setControlsEnabled(false);
        boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
        new AlertDialog.Builder(this.activity)
                .setItems(AppStrings.resolutionChoices[isJa ? 0 : 1], new MainDialogChoiceListener(this.activity))
                .setNegativeButton(R.string.cancel, new MainDialogCloseListener(this.activity))
                .setCancelable(false)
                .show();
    }
}
