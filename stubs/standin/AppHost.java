/*
 * Stand-in for the Android device that hosts the app: starts ApiServer on a free local port, runs
 * MainActivity under Robolectric pointed at it and prints what the label shows once the answer has
 * come. Run it with: mvn -q test -Dtest=AppHost
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.example.appmtimbratore.MainActivity;
import com.example.appmtimbratore.R;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer("Reparto A");
        System.setProperty("api.host", api.url());
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Label: " + await(app, label -> !label.isEmpty()));
        api.stop();
    }

    /** Runs the main looper for up to 15 s until the label satisfies done; returns the label. */
    public static String await(Activity app, Predicate<String> done) throws InterruptedException {
        TextView label = app.findViewById(R.id.textView);
        // On a real device the main looper runs by itself. Here each pass must idle it by hand, or
        // the Volley reply never reaches the label.
        for (int i = 0; i < 150 && !done.test(label.getText().toString()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return label.getText().toString();
    }
}
