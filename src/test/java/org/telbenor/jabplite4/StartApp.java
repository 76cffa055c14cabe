package org.telbenor.jabplite4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app on this host: launches the JabpLite activity under Robolectric through its
 * real lifecycle, as a device would, and writes a screenshot of the screen it shows to the file
 * named by -Dscreenshot (default target/screenshot.png). Run it with
 * mvn test -Dtest=StartApp (surefire's default includes leave it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    /**
     * This test asserts nothing; it only writes the screenshot. NATIVE graphics mode is what lets
     * it hold real pixels.
     */
    @Test
    public void start() throws Exception
    {
        JabpLite app = TestSupport.startApp();
        View screen = app.getWindow().getDecorView();
        // The decor view must already be laid out by startApp, because createBitmap rejects a
        // width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Made absolute so a bare file name still has a parent folder to create.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
