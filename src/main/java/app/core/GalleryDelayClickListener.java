/*
 * Click handler that hands its GalleryActivity to the static openDelayDialog, which asks for and
 * saves the default delay that newly added frames receive.
 */
package app.core;

import android.view.View;

import jp.selsalia.apngmaker.GalleryActivity;

/**
 * Opens the default delay dialog on click.
 */
public class GalleryDelayClickListener implements View.OnClickListener {

    public final GalleryActivity activity;

    public GalleryDelayClickListener(GalleryActivity activity){ this.activity = activity; }

    @Override
    public void onClick(View v) {
        GalleryActivity.openDelayDialog(this.activity);
    }
}
