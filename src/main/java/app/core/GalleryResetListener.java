package app.core;

import android.view.View;

import jp.selsalia.apngmaker.GalleryActivity;

/**
 * Resets the gallery sort mode to 0 and then reopens the sort dialog with that mode.
 */
public class GalleryResetListener implements View.OnClickListener {

    public final GalleryActivity activity;

    public GalleryResetListener(GalleryActivity activity){ this.activity = activity; }

    @Override
    public void onClick(View v) {
        this.activity.sortMode = 0;
        this.activity.showSortDialog();
    }
}
