/*
 * Start of the app under Robolectric, its host here (not a test): opens the settings screen, then shows the
 * wallpaper on the Phone stand-in for five seconds and prints what the wallpaper holds each second.
 * Run it with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dalneren.nlp;

import android.app.Activity;
import android.widget.TextView;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Activity settings = Robolectric.setupActivity(SettingsActivity.class);
        System.out.println("settings screen open, number of bodies: " + ((TextView) settings.findViewById(R.id.textView1)).getText());
        Phone phone = Phone.show(LiveWallpaper.class, 1080, 1920);
        for (int second = 1; second <= 5; second++) {
            Thread.sleep(1000);
            System.out.println(phone.read(() -> {
                LiveWallpaperScreen screen = (LiveWallpaperScreen) ((Game) Gdx.app.getApplicationListener()).getScreen();
                Array<Body> bodies = new Array<Body>();
                screen.world.getBodies(bodies);
                StringBuilder line = new StringBuilder("frame " + Gdx.graphics.getFrameId() + ", background "
                        + screen.bg.getRegionWidth() + "x" + screen.bg.getRegionHeight() + ", bodies at");
                for (Body body : bodies) if (body.getUserData() != null) line.append(" ").append(body.getPosition());
                return line;
            }));
        }
        phone.off();
    }
}
