// Stand-in for the mobile ads SDK's error, which is not served: not the real SDK.
package c.b.b.a.a;

public class a_2 {

    public final int code;
    public final String message;

    public a_2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
