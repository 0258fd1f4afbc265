/*
 * Long-press handler built on the tap listener. It runs the same onItemClick to select and preview
 * the pressed frame, then opens the delay dialog with argument 1.
 */
package app.core.support;

import android.view.View;
import android.widget.AdapterView;

import app.core.MainItemSelectListener;
import jp.selsalia.apngmaker.MainActivity;

/**
 * Selects and previews the pressed frame, then asks for that frame's delay.
 */
public class MainItemLongClickListener extends MainItemSelectListener implements AdapterView.OnItemLongClickListener{

    public MainItemLongClickListener(MainActivity activity){
        super(activity);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClick(parent, view, position, id);
        MainActivity.showDelayDialog(this.activity, 1);
        // Returning true consumes the press, so no ordinary click follows it.
        return true;
    }
}
