/*
 * Dialog key listener that consumes Back and Search by returning true, so neither closes the
 * dialog. Other keys pass through, and the constructor ignores its argument.
 */
package app.core;

import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.selsalia.apngmaker.VideoPreviewActivity;

public class VideoPreviewKeyListener implements DialogInterface.OnKeyListener{

    public VideoPreviewKeyListener(VideoPreviewActivity activity){
        // do nothing.
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH){
            return true;
        }
        return false;
    }
}
