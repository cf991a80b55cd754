/*
 * Starts MainActivity under Robolectric with a launcher intent on a 360 by 740 dp xhdpi screen. It
 * draws the decor view into a bitmap with native graphics, writes it as a PNG under target and
 * prints the absolute path.
 */
package ru.quavinex.paranoiafree;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of the README's start command: Robolectric starts MainActivity as the launcher
 * does, on fresh app data, and the screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window so the decor view gets a size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        // At xhdpi density 2 the qualifiers give a 720 by 1480 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved: " + png);
    }
}
