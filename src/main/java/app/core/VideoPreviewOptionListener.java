/*
 * Hands the tapped item's entry in AppStrings.resolutionValues to returnResult. The dialog items
 * must line up with that array.
 */
package app.core;

import android.content.DialogInterface;

import jp.selsalia.apngmaker.VideoPreviewActivity;

public class VideoPreviewOptionListener implements DialogInterface.OnClickListener{

    public final VideoPreviewActivity activity;

    public VideoPreviewOptionListener(VideoPreviewActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.returnResult(AppStrings.resolutionValues[which]);
    }
}
