package org.calladex.messenger2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (README): the stub server first, then MainActivity as the launcher starts
 * it. Its first screen (the splash) is saved to target/app-start-splash.png; after a few seconds the
 * screen it shows is saved to target/app-start.png and its texts are printed. It starts as a phone
 * whose onboarding slides were already seen, unless -Dapp.firstStart=true.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (!Boolean.getBoolean("app.firstStart")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE)
                    .edit().putInt("isDone", 1).commit();
        }
        MainActivity activity = Ui.launch();
        save(activity, "app-start-splash.png");
        long seconds = Long.getLong("app.seconds", 3);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Ui.idle();
            Thread.sleep(50);
        }
        File png = save(activity, "app-start.png");
        System.out.println("screen: " + Ui.screen(activity).getClass().getSimpleName() + ", screenshot: " + png);
        for (String text : Ui.texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
    }

    static File save(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("app.builddir", "target"), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
