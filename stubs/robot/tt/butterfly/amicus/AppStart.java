// The start: runs MainActivity in Robolectric with the stand-in robot in range, prints what the screen shows
// and writes target/start-exercises.png and target/start-robot.png; not a test.
package tt.butterfly.amicus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class AppStart {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Run.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {
        MainActivity a;

        @Test
        public void start() throws Exception {
            RobotTests.robotInRange();
            ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
            a = ac.get();
            RobotTests.run(3000);
            List<String> rows = new ArrayList<>();
            ExercisesFragment list = (ExercisesFragment) a.fragmentManager.getFragment(0, 0);
            for (int i = 0; i < list.fastAdapter.getItemCount(); i++) rows.add(list.fastAdapter.getItem(i).game.name);
            System.out.println("Tab: " + tab());
            System.out.println("Exercises: " + String.join(", ", rows));
            shot("target/start-exercises.png");

            nav().getViewAtPosition(1).performClick();
            RobotTests.run(4000);
            RecyclerView robots = ((RobotFragment) a.fragmentManager.getFragment(1, 0)).getView().findViewById(R.id.list);
            List<String> found = new ArrayList<>();
            for (int i = 0; i < robots.getChildCount(); i++)
                found.add(text(robots.getChildAt(i), R.id.robotName) + " (" + text(robots.getChildAt(i), R.id.robotId) + ")");
            BleAmicusRobotManager m = (BleAmicusRobotManager) a.getRobotManager();
            System.out.println("Tab: " + tab());
            System.out.println("Robots found: " + String.join(", ", found));
            System.out.println("Connection: " + (m.isConnected() ? "connected to " + m.currentConnection.getName() : "not connected")
                    + ", scan " + m.mScanningState);
            shot("target/start-robot.png");
            ac.pause().stop().destroy();
        }

        AHBottomNavigation nav() {
            return a.findViewById(R.id.navigation);
        }

        String tab() {
            return nav().getItem(nav().getCurrentItem()).getTitle(a);
        }

        static String text(View row, int id) {
            return ((TextView) row.findViewById(id)).getText().toString();
        }

        void shot(String file) throws Exception {
            View d = a.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, 720, 1280);
            Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
    }
}
