/*
 * The start command (see README): under Robolectric, with the stand-ins, it plays a phone on
 * mobile data, launches the app as the launcher does and prints its screen once the status check
 * of this issue has answered. Its name keeps it out of the plain test run.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.start(false);
        Activity activity = Phone.launch();
        TextView screen = (TextView) shadowOf(activity).getContentView();
        Phone.await(() -> screen.getText().toString().contains("purchase status"));
        System.out.println(screen.getText());
    }
}
