/*
 * Handles taps on the gallery grid in two modes set by viewMode. In mode 0 the grid lists
 * directories; a tap switches to mode 1, loads that directory's images and thumbnails into the
 * adapter, and enables the action buttons. In mode 1 a tap toggles an image's selection. The
 * selection order in selectionNumbers is kept as 0 to selectedCount-1 with no gaps.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import jp.selsalia.apngmaker.GalleryActivity;

public class GalleryItemClickListener implements AdapterView.OnItemClickListener {

    public final GalleryActivity activity;

    public GalleryItemClickListener(GalleryActivity activity){ this.activity = activity; }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if(this.activity.viewMode == 0) {
            this.activity.viewMode = 1;
            this.activity.loadingThumbnails = false;
            // The directory list's scroll position is saved before the adapter is cleared and
            // refilled with images.
            this.activity.scrollPosition = this.activity.gridView.getFirstVisiblePosition();
            this.activity.adapter.clear();
            this.activity.selectedDirectory = position;
            this.activity.loadImages(this.activity.directoryPaths.get(position));
            this.activity.directoryView.setText(this.activity.directoryNames.get(this.activity.selectedDirectory));
            this.activity.loadThumbnails();
            this.activity.gridView.setAdapter(this.activity.adapter);
            // The image list always opens at the top, whatever the directory list's scroll
            // position was.
            this.activity.gridView.setSelection(0);
            this.activity.adapter.notifyDataSetChanged();
            this.activity.addButton.setEnabled(true);
            this.activity.allButton.setEnabled(true);
            this.activity.sortButton.setEnabled(true);
            this.activity.delayButton.setEnabled(true);
        }
        else{
            // Images flagged unresolved ignore taps and can never be selected.
            if(this.activity.unresolvedFlags[position]){
                return;
            }
            this.activity.selectedFlags[position] = !this.activity.selectedFlags[position];
            if(!this.activity.selectedFlags[position]){
                // Selections numbered above the removed one move down by one. For example, with
                // numbers 0, 1 and 2, removing 1 turns 2 into 1.
                int number = this.activity.selectionNumbers[position];
                for(int i=0; i<this.activity.imageCount; i++){
                    if(this.activity.selectedFlags[i] && this.activity.selectionNumbers[i] > number){
                        this.activity.selectionNumbers[i]--;
                    }
                }
                this.activity.selectedCount--;
            }
            else{
                // A new selection takes the next free number, which is the current count.
                this.activity.selectionNumbers[position] = this.activity.selectedCount;
                this.activity.selectedCount++;
            }
            this.activity.adapter.notifyDataSetChanged();
        }
    }
}
