// Stand-in for the mobile ads SDK's rewarded ad, which is not served: not the real SDK. It loads at
// once, and showing it grants the reward and closes; no ad is fetched or shown.
package c.b.b.a.a.a0;

import android.app.Activity;
import android.content.Context;

import c.b.b.a.e.a.hn2;

public class a_2 {

    // The SDK reaches its loader through this field.
    public final a_2 a = this;
    public final Context context;
    public final String unitId;
    private boolean loaded;

    public a_2(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    /** Loads the ad for the request and reports it loaded. */
    public void a(hn2 request, c_2 callback) {
        loaded = true;
        callback.c();
    }

    /** Whether an ad is loaded and not shown yet. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad: the reward is earned, then the ad closes. */
    public void a(Activity activity, b_2 callback) {
        if (!loaded) {
            callback.a(new c.b.b.a.a.a_2(0, "No ad loaded"));
            return;
        }
        loaded = false;
        callback.c();
        callback.b();
    }
}
