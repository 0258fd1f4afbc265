/*
 * Returns the gallery's chosen images to the caller. It fills a URI string array, resets the
 * thumbnails, sets RESULT_OK with the array as the "filePath" extra and finishes the activity.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.selsalia.apngmaker.GalleryActivity;

/**
 * Returns the selected images' URIs in the order they were selected, and ends the gallery.
 */
public class AddClickListener implements View.OnClickListener {

    public final GalleryActivity activity;

    public AddClickListener(GalleryActivity activity){ this.activity = activity; }

    @Override
    public void onClick(View v) {
        String[] filePath = new String[this.activity.selectedCount];
        for(int i=0; i<this.activity.imageCount; i++){
            if(this.activity.selectedFlags[i]){
                // Each URI is indexed by its stored selection number, so the array comes out in
                // picking order. This needs the selected images' numbers to be distinct and below
                // selectedCount.
                filePath[this.activity.selectionNumbers[i]] = this.activity.imageUris.get(i).toString();
            }
        }
        this.activity.resetThumbnails();
        Intent intent = new Intent();
        intent.putExtra("filePath", filePath);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
