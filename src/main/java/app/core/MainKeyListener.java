/*
 * Dialog key listener that consumes Back and Search by returning true, so neither closes the
 * dialog. The constructor ignores its argument.
 */
package app.core;

import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.selsalia.apngmaker.MainActivity;

public class MainKeyListener implements DialogInterface.OnKeyListener{

    public MainKeyListener(MainActivity activity){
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
