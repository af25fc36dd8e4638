/*
 * Runs the live wallpaper end to end on Phone. The service's engine is shown on a 1080 x 2160
 * screen, Phone's thread draws a frame about every 16 ms, and each check reads the libGDX screen
 * between two frames. Settings reach the wallpaper the way the settings screen delivers them:
 * written to noiraude_prefs with update set, then picked up when the wallpaper is hidden and shown
 * again. The tests cover background fitting, the bodies' physics and sprites, accelerometer
 * gravity, taps that add or remove bodies, and a picked background picture.
 */
package com.dalneren.nlp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.utils.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Screen size in pixels; body positions are compared directly with W and H.
     */
    static final int W = 1080, H = 2160;
    SharedPreferences prefs;
    Phone phone;

    /** The settings screen's first launch leaves the defaults in noiraude_prefs. */
    @Before
    public void settings() {
        Robolectric.setupActivity(SettingsActivity.class);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("noiraude_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void off() throws Exception {
        // Stops Phone's drawing thread and joins it, so frames from one test don't run into the
        // next.
        if (phone != null) phone.off();
    }

    static LiveWallpaperScreen screen() {
        // Gdx.app is the running wallpaper's application; its listener is the Game whose current
        // screen holds the world.
        return (LiveWallpaperScreen) ((Game) Gdx.app.getApplicationListener()).getScreen();
    }

    /**
     * Only the dynamic bodies are the moving round bodies; the world's other bodies are left out.
     */
    static Array<Body> bodies() {
        Array<Body> all = new Array<Body>(), dynamic = new Array<Body>();
        screen().world.getBodies(all);
        for (Body body : all) if (body.getType() == BodyDef.BodyType.DynamicBody) dynamic.add(body);
        return dynamic;
    }

    void show() throws Exception {
        // Phone.show waits for the first frame, so the screen exists when this returns.
        phone = Phone.show(LiveWallpaper.class, W, H);
    }

    /** Leaves the wallpaper and comes back to it, as after a visit to the settings. */
    void resume() throws Exception {
        phone.visible(false);
        phone.visible(true);
        // Waits two frames so the resumed wallpaper has drawn before anything is read.
        phone.frames(2);
    }

    /** Stores a change as the settings screen does, then resumes. */
    void change(SharedPreferences.Editor edit) throws Exception {
        // The wallpaper applies stored settings on resume only once update is set, as
        // settingsApplyOnTheNextResume shows.
        edit.putBoolean("update", true).commit();
        resume();
    }

    @Test
    public void startDrawsAndFitsTheBackgroundByMode() throws Exception {
        // Mode 0 stretches the background over the whole screen: corner (0, 0), size W x H.
        prefs.edit().putInt("mode", 0).commit();
        show();
        phone.frames(3);
        phone.read(() -> {
            LiveWallpaperScreen screen = screen();
            assertEquals(W, screen.W, 0);
            assertEquals(H, screen.H, 0);
            assertTrue(screen.batcher.totalRenderCalls > 1);
            // bgX, bgY are the background's corner and scaleX, scaleY its drawn size, all in
            // pixels.
            assertArrayEquals(new float[] {0, 0, W, H}, new float[] {screen.bgX, screen.bgY, screen.scaleX, screen.scaleY}, 0);
            return null;
        });
        // bg.png is 90 x 160, relatively wider than the screen: fit keeps the ratio at full width, centred.
        change(prefs.edit().putInt("mode", 1));
        // 1080 * 160 / 90 = 1920 high, so bgY = (2160 - 1920) / 2 = 120.
        float height = W * 160f / 90f;
        phone.read(() -> {
            LiveWallpaperScreen screen = screen();
            assertArrayEquals(new float[] {0, (H - height) / 2, W, height},
                    new float[] {screen.bgX, screen.bgY, screen.scaleX, screen.scaleY}, 0.01f);
            return null;
        });
        // Mode 2 fills the screen: full height, the ratio kept, centred.
        change(prefs.edit().putInt("mode", 2));
        // 2160 * 90 / 160 = 1215 wide, wider than the screen, so bgX = (1080 - 1215) / 2 = -67.5
        // and both sides are cut.
        float width = H * 90f / 160f;
        phone.read(() -> {
            LiveWallpaperScreen screen = screen();
            assertArrayEquals(new float[] {(W - width) / 2, 0, width, H},
                    new float[] {screen.bgX, screen.bgY, screen.scaleX, screen.scaleY}, 0.01f);
            return null;
        });
    }

    @Test
    public void bodiesBounceInsideTheWallsAsSet() throws Exception {
        // With variance off, the stored velocity 0.5 is expected as every fixture's restitution.
        prefs.edit().putBoolean("variance", false).putFloat("velocity", 0.5f).commit();
        show();
        // The position is copied because the body's own vector keeps changing as the world steps.
        Vector2 start = phone.read(() -> bodies().first().getPosition().cpy());
        phone.frames(20);
        phone.read(() -> {
            Array<Body> bodies = bodies();
            assertEquals(15, bodies.size);
            // 15 dynamic bodies plus 4 others make 19.
            assertEquals(19, screen().world.getBodyCount());
            assertNotEquals(start, bodies.first().getPosition());
            int light = 0;
            for (Body body : bodies) {
                Vector2 at = body.getPosition();
                assertTrue(at.x > 0 && at.x < W && at.y > 0 && at.y < H);
                Fixture fixture = body.getFixtureList().first();
                // At the default size 5 the radius is W / 10 = 108 pixels.
                assertEquals(W / 10, fixture.getShape().getRadius(), 0);
                assertEquals(0.5f, fixture.getRestitution(), 0);
                light += ((float[]) body.getUserData())[0];
                // Stopped here so that the next frame can show the kick.
                body.setLinearVelocity(0, 0);
            }
            // With color 1, 8 of the 15 bodies carry sprite 1 and the rest carry sprite 0.
            assertEquals(8, light);
            return null;
        });
        // Bodies left at rest get kicked.
        phone.frames(1);
        phone.read(() -> {
            for (Body body : bodies()) assertNotEquals(0, body.getLinearVelocity().len(), 0);
            return null;
        });
        for (int color = 0; color <= 2; color += 2) {
            change(prefs.edit().putInt("color", color));
            // Color 0 gives every body sprite 0; color 2 gives every body sprite 1.
            int sprite = color / 2;
            phone.read(() -> {
                for (Body body : bodies()) assertEquals(sprite, ((float[]) body.getUserData())[0], 0);
                return null;
            });
        }
    }

    @Test
    public void gravityFollowsTheAccelerometer() throws Exception {
        show();
        // A tilt of (3, 9) becomes gravity (-21, -63), each axis scaled by -7.
        phone.tilt(3, 9, 0);
        phone.frames(20);
        Vector2 gravity = phone.read(() -> screen().world.getGravity());
        assertEquals(-21, gravity.x, 1e-4);
        assertEquals(-63, gravity.y, 1e-4);

        // With gravity off, the world's gravity stays zero whatever the tilt.
        change(prefs.edit().putBoolean("gravity", false));
        phone.tilt(5, 5, 0);
        phone.frames(20);
        assertEquals(0, phone.read(() -> screen().world.getGravity().len()), 0);
    }

    /** A point of the screen that no body is near, in world pixels. */
    Vector2 empty() throws Exception {
        return phone.read(() -> {
            for (int x = 100; x < W; x += 100)
                for (int y = 100; y < H; y += 100) {
                    boolean free = true;
                    // A point 300 pixels clear of every body's centre, so a tap there hits no
                    // body.
                    for (Body body : bodies()) free &= body.getPosition().dst(x, y) > 300;
                    if (free) return new Vector2(x, y);
                }
            throw new AssertionError("no empty place");
        });
    }

    @Test
    public void tapRemovesABodyOrAddsOneUpToNumber() throws Exception {
        // A cap of 3 lets the test reach it with one added body.
        prefs.edit().putInt("number", 3).putInt("size", 10).commit();
        show();
        Vector2 body = phone.read(() -> bodies().first().getPosition().cpy());
        // Taps count y from the top while world y runs up, hence H - y.
        phone.tap(body.x, H - body.y);
        assertEquals(2, (int) phone.read(() -> bodies().size));
        Vector2 place = empty();
        phone.tap(place.x, H - place.y);
        assertEquals(3, (int) phone.read(() -> bodies().size));
        place = empty();
        phone.tap(place.x, H - place.y);
        // At 3 bodies the cap holds, so a tap on empty space adds nothing.
        assertEquals(3, (int) phone.read(() -> bodies().size));

        change(prefs.edit().putBoolean("touch", false));
        body = phone.read(() -> bodies().first().getPosition().cpy());
        // With touch off the engine no longer receives taps, so a tap on a body removes nothing.
        phone.tap(body.x, H - body.y);
        assertEquals(3, (int) phone.read(() -> bodies().size));
    }

    @Test
    public void settingsApplyOnTheNextResume() throws Exception {
        show();
        // The sprite array is kept by reference to prove that a plain resume rebuilds nothing.
        Object sprite = phone.read(() -> bodies().first().getUserData());
        resume();
        assertSame(sprite, phone.read(() -> bodies().first().getUserData()));

        // The settings screen's button3 raises the number from 15 to 16 and sets update.
        Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.button3).performClick();
        phone.frames(2);
        // Two frames later the wallpaper still has 15 bodies, because a change waits for the next
        // resume.
        assertEquals(15, (int) phone.read(() -> bodies().size));
        resume();
        assertEquals(16, (int) phone.read(() -> bodies().size));
    }

    @Test
    public void pickedBackgroundIsDrawn() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "noiraude_background.png");
        // A 40 x 30 picture saved as the background before the wallpaper starts must become its
        // background region.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        show();
        assertEquals(40, (int) phone.read(() -> screen().bg.getRegionWidth()));
        assertEquals(30, (int) phone.read(() -> screen().bg.getRegionHeight()));
    }
}
