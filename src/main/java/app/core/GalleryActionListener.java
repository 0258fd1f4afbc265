package app.core;

import android.view.View;

import jp.selsalia.apngmaker.GalleryActivity;

/**
 * Any click on this view ends the gallery through its error-finish path.
 */
public class GalleryActionListener implements View.OnClickListener {

    public final GalleryActivity activity;

    public GalleryActionListener(GalleryActivity activity){ this.activity = activity; }

    @Override
    public void onClick(View v) {
        GalleryActivity.finishWithError(this.activity);
    }
}
