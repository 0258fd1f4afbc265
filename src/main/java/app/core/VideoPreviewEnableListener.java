/*
 * Dialog button handler that re-enables the video preview's save button and nothing else. The
 * button index is ignored.
 */
package app.core;

import android.content.DialogInterface;

import jp.selsalia.apngmaker.VideoPreviewActivity;

public class VideoPreviewEnableListener implements DialogInterface.OnClickListener{

    public final VideoPreviewActivity activity;

    public VideoPreviewEnableListener(VideoPreviewActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.saveButton.setEnabled(true);
    }
}
