package app.core;

import android.view.View;

import jp.selsalia.apngmaker.GalleryActivity;

/**
 * Opens the sort dialog in directory mode; the current sort mode stays as it is.
 */
public class GallerySortClickListener implements View.OnClickListener {

    public final GalleryActivity activity;

    public GallerySortClickListener(GalleryActivity activity){ this.activity = activity; }

    @Override
    public void onClick(View v) {
        // Mode 0 selects the first and only row of SORT_TITLES and SORT_ITEMS.
        this.activity.dialogMode = 0;
        this.activity.showSortDialog();
    }
}
