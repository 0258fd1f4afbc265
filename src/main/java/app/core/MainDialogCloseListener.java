/*
 * Dialog button handler whose only effect is to re-enable the main activity's controls. The button
 * index is ignored.
 */
package app.core;

import android.content.DialogInterface;

import jp.selsalia.apngmaker.MainActivity;

public class MainDialogCloseListener implements DialogInterface.OnClickListener{

    public final MainActivity activity;

    public MainDialogCloseListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.setControlsEnabled(true);
    }
}
