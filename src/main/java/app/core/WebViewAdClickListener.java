package app.core;

import android.view.View;

import jp.selsalia.apngmaker.WebViewActivity;

/**
 * Acts only when rewardedAd.a.a() returns true, saves when the ad's reward is earned, and hides the ad
 * text again if the callback reports an error.
 */
public class WebViewAdClickListener implements View.OnClickListener{

    public final WebViewActivity activity;

    public WebViewAdClickListener(WebViewActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(this.activity.rewardedAd.a.a()){
            final c.b.b.a.a.a0.b_2 listener = new c.b.b.a.a.a0.b_2(){
                @Override
                public void a(c.b.b.a.a.a_2 adError) {
                    super.a(adError);
                    activity.adTextView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void b() {
                    // do nothing.
                }

                @Override
                public void c() {
                    // The reward is the save.
                    WebViewActivity.requestSave(activity);
                }
            };
            this.activity.rewardedAd.a.a(this.activity, listener);
        }
    }
}
