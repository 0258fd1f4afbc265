/*
 * Applies the value typed into a delay dialog once the user confirms it. The text goes through
 * ConfigUtils.parseDelay, and the result goes to one of two targets chosen by
 * activity.pendingIndex. Case 0 saves it as the default delay in shared preferences and on the
 * label. Case 1 sets it on the frame at selectedIndex.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Locale;

import jp.selsalia.apngmaker.MainActivity;

public class DelayInputConfirmListener implements DialogInterface.OnClickListener{

    public final MainActivity activity;
    public final EditText input;

    public DelayInputConfirmListener(MainActivity activity, EditText input){
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = this.input.getText().toString();
        int number = ConfigUtils.parseDelay(text);
        // -1 is the only result treated as rejected input; every other value is applied.
        if(number != -1){
            switch(this.activity.pendingIndex){
                case 0:
                    Context context = this.activity.appContext;
                    SharedPreferences sp = context.getSharedPreferences("SP_NAME_DELAY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    this.activity.defaultDelay = number;
                    editor.putInt("SP_KEY_DELAY", number);
                    // commit() writes synchronously, so the new default is on disk before the
                    // label changes.
                    editor.commit();
                    StringBuilder builder = new StringBuilder();
                    // A delay of 0 shows only the unit text, with no number in front of it.
                    if(this.activity.defaultDelay > 0){
                        builder.append(this.activity.defaultDelay);
                    }
                    boolean isJa = Locale.getDefault().equals(Locale.JAPAN);
                    // DELAY_UNIT index 0 is used for the Japan locale and 1 for every other
                    // locale.
                    builder.append(AppStrings.DELAY_UNIT[isJa ? 0 : 1]);
                    this.activity.defaultDelayText.setText(builder.toString());
                    break;
                case 1:
                    this.activity.frames.get(this.activity.selectedIndex).delay = number;
                    // Without this refresh the frame list would keep showing the old delay.
                    this.activity.frameAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        else{
            MainActivity.showToast(this.activity, AppStrings.INVALID_INPUT);
        }
        // This runs on both the valid and the invalid path, so the controls come back either way.
        this.activity.setControlsEnabled(true);
    }
}
