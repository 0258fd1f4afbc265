// Stand-in for the mobile ads SDK's ad request, which is not served: not the real SDK.
package c.b.b.a.e.a;

import java.util.List;

public class hn2 {

    public final List<String> keywords;

    public hn2(List<String> keywords) {
        this.keywords = keywords;
    }
}
