/*
 * Uses the tapped item index to pick an entry of AppStrings.resolutionValues as maxImageSize, then
 * opens the create dialog. The list items must line up with that array.
 */
package app.core;

import android.content.DialogInterface;

import jp.selsalia.apngmaker.MainActivity;

public class MainDialogChoiceListener implements DialogInterface.OnClickListener{

    public final MainActivity activity;

    public MainDialogChoiceListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.maxImageSize = AppStrings.resolutionValues[which];
        this.activity.showCreateDialog();
    }
}
