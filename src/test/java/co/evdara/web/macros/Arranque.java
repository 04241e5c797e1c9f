/*
 * Builds MainActivity through its full start-up on a 360×640 dp xhdpi configuration. Native
 * graphics mode draws real pixels, so the saved PNG shows the actual window.
 */
package co.evdara.web.macros;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Starts the app as Android would, under Robolectric, and writes a picture of its window:
// mvn -B test -Dtest=Arranque
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work posted during start-up, so the view has finished it before being
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View v = m.getWindow().getDecorView();
        // The decor view already has its laid-out size. At xhdpi's 2 px per dp, 360 dp gives a 720
        // px wide picture.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/pantalla.png");
        FileOutputStream os = new FileOutputStream(f);
        // PNG is lossless, so the quality value of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        System.out.println("Screen: " + f.getAbsolutePath());
    }
}
