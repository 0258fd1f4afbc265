/*
 * Opens the batch delay dialog only when getFrameCount reports at least one frame. With zero
 * frames, the noFrameMessage toast is shown instead.
 */
package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

public class MainBatchDelayClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainBatchDelayClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int total = this.activity.getFrameCount();
        if(total > 0){
            this.activity.showBatchDelayDialog();
        }
        else{
            this.activity.showToast(AppStrings.noFrameMessage);
        }
    }
}
