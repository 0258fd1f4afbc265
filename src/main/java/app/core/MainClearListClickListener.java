/*
 * Confirm handler for clearing the list. It empties frames, invalidates the frame adapter, clears
 * the preview and re-enables the controls.
 */
package app.core;

import android.content.DialogInterface;

import jp.selsalia.apngmaker.MainActivity;

public class MainClearListClickListener implements DialogInterface.OnClickListener{

    public final MainActivity activity;

    public MainClearListClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removing every element of the list from itself empties it.
        this.activity.frames.removeAll(this.activity.frames);
        this.activity.frameAdapter.notifyDataSetInvalidated();
        this.activity.clearPreview();
        this.activity.setControlsEnabled(true);
    }
}
