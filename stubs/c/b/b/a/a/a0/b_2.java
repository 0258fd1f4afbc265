// Stand-in for the mobile ads SDK's rewarded ad show callback, which is not served: not the real SDK.
package c.b.b.a.a.a0;

public abstract class b_2 {

    /** The ad could not be shown. */
    public void a(c.b.b.a.a.a_2 error) {
    }

    /** The ad was closed. */
    public void b() {
    }

    /** The user earned the reward. */
    public void c() {
    }
}
