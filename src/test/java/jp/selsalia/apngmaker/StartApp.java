/*
 * Builds MainActivity under Robolectric and prints its view tree, one line per view with its
 * class, resource entry name and any TextView text, indented two spaces per level. It then prints
 * the first permission the activity requested. No permission is granted beforehand, so the
 * activity makes a request.
 */
package jp.selsalia.apngmaker;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Creates MainActivity under Robolectric as Android would
 * and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.findViewById(android.R.id.content), "");
        System.out.println("Permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static void print(View view, String indent) {
        // Views without an ID print no name, because NO_ID has no resource entry to look up.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Recurses into each child, adding two spaces of indent per level of depth.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
