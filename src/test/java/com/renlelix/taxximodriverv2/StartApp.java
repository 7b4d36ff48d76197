package com.renlelix.taxximodriverv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import stubserver.Dispatcher;

/**
 * Starts the app (not a test; see README): the stub server, then the launcher activity
 * SplashActivity in Robolectric with the environment preference set to LOCAL, following the
 * activities it starts and delivering the pushes the dispatcher side queues for the driver, for
 * -Dseconds (10); then saves the screen it reached as target/screen.png. -Demail and -Dpassword
 * sign the driver in beforehand, as on a device where the driver has logged in before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // the driver answers the permission prompt with yes
        AppTestBase.onStubServer(app);
        String email = System.getProperty("email");
        if (email != null) {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, System.getProperty("password", "heslo"));
        }

        Activity top = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                for (Map<String, String> push : Dispatcher.takePushes(FirebaseAuth.getInstance().getCurrentUser().getEmail())) {
                    AppTestBase.push(push);
                }
            }
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen reached: " + top.getClass().getSimpleName() + ", saved as " + file.getAbsolutePath());
    }
}
