/*
 * Key listener for dialogs that consumes Back and Search by returning true, so neither key closes
 * the dialog. Other keys pass through. The constructor ignores its activity argument.
 */
package app.core;

import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.selsalia.apngmaker.MainActivity;

public class MainBackKeyListener implements DialogInterface.OnKeyListener{

    public MainBackKeyListener(MainActivity activity){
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
