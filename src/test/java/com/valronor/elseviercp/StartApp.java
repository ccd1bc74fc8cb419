/*
 * Points the app at the StubServer, launches MainActivity under Robolectric with native graphics
 * and lets its startup work settle. It then renders the window's decor view into an ARGB bitmap,
 * writes it as a PNG, and prints the simple class name of the fragment in main_container.
 */
package com.valronor.elseviercp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valronor.elseviercp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Starts the stand-in server and the app as a new user
 * would, prints the screen it reached and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.useServer(TestSupport.context());
        MainActivity activity = TestSupport.launch().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target directory does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + TestSupport.current(activity).getClass().getSimpleName()
                + " (saved target/screen.png)");
    }
}
