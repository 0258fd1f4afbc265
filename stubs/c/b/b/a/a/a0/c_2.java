// Stand-in for the mobile ads SDK's rewarded ad load callback, which is not served: not the real SDK.
package c.b.b.a.a.a0;

public abstract class c_2 {

    /** The ad was loaded. */
    public void c() {
    }
}
