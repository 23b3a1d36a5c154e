/*
 * Starts the demo under Robolectric with the stand-in readers attached (see DemoHost), clicks the
 * buttons named on the command line in order (labels without their spaces), prints the log view's
 * text and writes a PNG of the screen to target/demo-screen.png.
 *   java ... rd.NADemo.DemoLauncher List Select ConnectCard
 */
package rd.NADemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class DemoLauncher {
    public static void main(String[] args) {
        System.setProperty("demo.buttons", String.join(" ", args).trim());
        Result result = JUnitCore.runClasses(DemoLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (DemoHost host = new DemoHost()) {
            host.start();
            for (String button : System.getProperty("demo.buttons", "").split("\\s+")) {
                if (!button.isEmpty()) {
                    host.click(button);
                }
            }
            System.out.println("Title: " + host.activity.getActionBar().getTitle());
            System.out.println(host.log());
            View screen = host.activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/demo-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/demo-screen.png");
        }
    }
}
