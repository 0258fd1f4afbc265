// Stand-in for the mobile ads SDK's request builder, which is not served: not the real SDK.
package c.b.b.a.a.e;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    // The request's keywords.
    public final List<String> a = new ArrayList<String>();
}
