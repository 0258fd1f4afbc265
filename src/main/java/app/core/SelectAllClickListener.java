/*
 * Rebuilds the selection from scratch and discards any earlier picking order. Selection numbers
 * start at 0 and follow grid order; afterwards selectedCount is set and the grid is redrawn.
 */
package app.core;

import android.view.View;

import jp.selsalia.apngmaker.GalleryActivity;

/**
 * Selects every image that is not flagged unresolved, numbered in grid order.
 */
public class SelectAllClickListener implements View.OnClickListener {

    public final GalleryActivity activity;

    public SelectAllClickListener(GalleryActivity activity){ this.activity = activity; }

    @Override
    public void onClick(View v) {
        int count = 0;
        for(int i=0; i<this.activity.imageCount; i++){
            // Also clears any selection on unresolved images, so they never receive a number.
            this.activity.selectedFlags[i] = !this.activity.unresolvedFlags[i];
            if(this.activity.selectedFlags[i]){
                this.activity.selectionNumbers[i] = count;
                count++;
            }
        }
        this.activity.selectedCount = count;
        this.activity.adapter.notifyDataSetChanged();
    }
}
