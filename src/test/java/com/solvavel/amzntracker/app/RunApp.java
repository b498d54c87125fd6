package com.solvavel.amzntracker.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does, with Robolectric playing Android and the seller-API stand-in
 * serving it: mvn -q test -Dtest=RunApp [-Dseller=ID -Dtoken=TOKEN] [-Dopen="FBA Shipments"].
 * With a seller id and token, they are typed into the accounts screen and added. It runs the
 * services and syncs the app asks for, prints the texts of the screen it ends on and writes a
 * PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        AppHost.startStandIns();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = follow(screen);
        String seller = System.getProperty("seller");
        if (screen instanceof AccountActivity && seller != null) {
            ((EditText) screen.findViewById(R.id.seller_id_edit_text)).setText(seller);
            ((EditText) screen.findViewById(R.id.auth_token_edit_text)).setText(System.getProperty("token", ""));
            screen.findViewById(R.id.add_account_button).performClick();
            AppHost.runStartedServices();
            screen = follow(screen);
            if (screen instanceof MainActivity) {
                AppHost.runRequestedSync();
            }
        }
        String open = System.getProperty("open");
        if (open != null) {
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                MenuItem item = toolbar.getMenu().getItem(i);
                if (open.contentEquals(item.getTitle())) {
                    shadowOf(screen).clickMenuItem(item.getItemId());
                }
            }
            screen = follow(screen);
        }
        long settled = System.currentTimeMillis() + 1000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > settled, 5);

        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppHost.texts(decor)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("PNG of the screen: target/screen.png");
    }

    /** Starts each activity the app asked for, as Android would; returns the last one. */
    private static Activity follow(Activity screen) {
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) { // not another app's screen, such as a browser
                try {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return screen;
    }
}
