/*
 * Runs a Box2D scene of bouncing circular sprites over a scaled background image, configured from
 * libGDX preferences. The constructor builds four static walls along the screen edges, loads both
 * sprite textures and then calls updatePreferences. That method reloads settings and the
 * background, clears and respawns the dynamic bodies through spawnNoiraude, and installs or
 * removes the touch handler. render steps the world, refreshes accelerometer gravity and draws
 * each dynamic body from the float[] user data that spawnNoiraude attaches: index 0 picks the
 * texture and index 1 is the scale. resume calls updatePreferences again so that changed settings
 * take effect.
 */
package com.dalneren.nlp;

import android.graphics.Bitmap;
import android.os.Environment;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

import java.io.File;

public class LiveWallpaperScreen implements Screen {
    boolean touch, variance, gravity;
    int mode, color, number;
    float velocity;
    int size;
    Game game;
    OrthographicCamera camera;
    TextureRegion noiraudeW, noiraudeB, bg;
    SpriteBatch batcher;
    float scaleX, scaleY, bgX, bgY;
    /**
     * accu carries leftover frame time for the fixed-step loop in render; spent counts seconds
     * since gravity was last read from the accelerometer.
     */
    float accu = 0, spent = 0;
    float W, H;
    Preferences prefs;
    Box2DDebugRenderer debugRenderer;
    World world;
    Array<Body> bodies;
    /**
     * Written only by callback during a QueryAABB in touchDown, which resets it to null before
     * each query.
     */
    Body hitBody = null;
    Bitmap bgBitmap;
    Vector3 testPoint = new Vector3();
    QueryCallback callback = new QueryCallback() {
        // Returning false ends the query at the first fixture that contains testPoint; returning
        // true keeps searching.
        @Override public boolean reportFixture (Fixture fixture) {
            // if the hit point is inside the fixture of the body
            // we report it
            if (fixture.testPoint(testPoint.x, testPoint.y)) {
                hitBody = fixture.getBody();
                return false;
            } else
                return true;
        }
    };

    public LiveWallpaperScreen(Game game) {
        this.game = game;
        debugRenderer = new Box2DDebugRenderer();
        W = Gdx.app.getGraphics().getWidth();
        H = Gdx.app.getGraphics().getHeight();
        world = new World(new Vector2(0, 0), true);

        // The camera spans W by H and is centred at half its size, so world units equal screen
        // pixels, with the origin at the bottom-left corner.
        camera = new OrthographicCamera(W, H);
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);

        prefs = Gdx.app.getPreferences("noiraude_prefs");
        // Forcing the flag to true makes the updatePreferences call at the end of the constructor
        // load settings and spawn bodies even if an earlier run cleared it.
        prefs.putBoolean("update", true).flush();

        noiraudeB = new TextureRegion(new Texture(Gdx.files.internal("noiraudeB.png")), 0, 0, 300, 300);
        noiraudeW = new TextureRegion(new Texture(Gdx.files.internal("noiraudeW.png")), 0, 0, 300, 300);


        batcher = new SpriteBatch();

        {
            // setAsBox takes half-extents, so each wall is 2 units thick and centred on one screen
            // edge: bottom, top, right, then left. These four static bodies are why touchDown
            // subtracts 4 from the body count.
            BodyDef groundBodyDef = new BodyDef();
            Body groundBody = world.createBody(groundBodyDef);
            PolygonShape groundBox = new PolygonShape();
            groundBox.setAsBox(W, 1.0f, new Vector2(W / 2, 0), 0.0f);
            groundBody.createFixture(groundBox, 0);
            groundBox.dispose();
        }

        {
            BodyDef groundBodyDef = new BodyDef();
            Body groundBody = world.createBody(groundBodyDef);
            PolygonShape groundBox = new PolygonShape();
            groundBox.setAsBox(W, 1.0f, new Vector2(W / 2, H), 0.0f);
            groundBody.createFixture(groundBox, 0);
            groundBox.dispose();
        }

        {
            BodyDef groundBodyDef = new BodyDef();
            Body groundBody = world.createBody(groundBodyDef);
            PolygonShape groundBox = new PolygonShape();
            groundBox.setAsBox(1.0f, H, new Vector2(W, H / 2), 0.0f);
            groundBody.createFixture(groundBox, 0);
            groundBox.dispose();
        }

        {
            BodyDef groundBodyDef = new BodyDef();
            Body groundBody = world.createBody(groundBodyDef);
            PolygonShape groundBox = new PolygonShape();
            groundBox.setAsBox(1.0f, H, new Vector2(0, H / 2), 0.0f);
            groundBody.createFixture(groundBox, 0);
            groundBox.dispose();
        }

        updatePreferences();
    }


    @Override
    public void render(float delta) {
        // The loop runs while at least 1/30 s is stored but removes only 1/45 s per step. For
        // example, accu = 0.04 steps once and leaves about 0.0178. Capping frameTime at 0.25 s
        // bounds the number of steps after a long stall.
        final float timeStep = 1.0f / 45.0f;
        final float frameTime = Math.min(delta, 0.25f);
        accu += frameTime;
        while (accu >= 1.0f / 30.0f) {
            world.step(timeStep, 6, 2);
            accu -= timeStep;
        }
        spent+=delta;
        // Gravity is the accelerometer reading negated and scaled by 7, refreshed at most once per
        // 0.25 s of accumulated delta.
        if(gravity && spent>=0.25f){
            world.setGravity(new Vector2(-7*Gdx.input.getAccelerometerX(), -7*Gdx.input.getAccelerometerY()));
            spent = 0;
        }

        // One more step runs every frame, regardless of the accumulator.
        world.step(timeStep, 6, 2);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        camera.update();
        batcher.setProjectionMatrix(camera.combined);
        batcher.begin();
        batcher.draw(bg, bgX, bgY, scaleX, scaleY);

        // A fresh Array is filled each frame, so bodies reflects any that touch handling created
        // or destroyed.
        bodies = new Array<Body>();
        world.getBodies(bodies);

        for (Body b : bodies) {
            if (b == null) continue;
            if (b.getType() == BodyDef.BodyType.DynamicBody) {
                Vector2 sprite_pos = b.getPosition();
                // A body moving slower than 10 on both axes gets a random impulse. Each component
                // is truncated to an integer between -250 and 250, which keeps the sprites moving.
                if (Math.abs(b.getLinearVelocity().x) < 10 && Math.abs(b.getLinearVelocity().y) < 10)
                    b.applyLinearImpulse(new Vector2((int) (500 * (Math.random() - 0.5)), (int) (500 * (Math.random() - 0.5))), b.getPosition(), true);
                float[] data = (float[]) b.getUserData();
                if (data[0] == 0) {
                    // The sprite is W/size square, offset by half that size using integer
                    // division, with its origin at the centre for rotation. It is scaled by
                    // data[1] and rotated by the body angle in degrees. For example, W=1080 and
                    // size=10 give a 108-pixel sprite offset by 54.
                    batcher.draw(noiraudeB, sprite_pos.x - (int) (W) / (size * 2), sprite_pos.y - (int) (W) / (size * 2), (int) (W) / (size * 2), (int) (W) / (size * 2), W / size, W / size, data[1], data[1], b.getAngle() * MathUtils.radiansToDegrees);
                } else if (data[0] == 1)
                    batcher.draw(noiraudeW, sprite_pos.x - (int) (W) / (size * 2), sprite_pos.y - (int) (W) / (size * 2), (int) (W) / (size * 2), (int) (W) / (size * 2), W / size, W / size, data[1], data[1], b.getAngle() * MathUtils.radiansToDegrees);
            }
        }

        batcher.end();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        updatePreferences();

    }

    @Override
    public void dispose() {
        // Releases all three textures, including the current background, together with the batch,
        // the physics world and the debug renderer.
        noiraudeB.getTexture().dispose();
        noiraudeW.getTexture().dispose();
        bg.getTexture().dispose();
        batcher.dispose();
        world.dispose();
        debugRenderer.dispose();
    }

    public void updatePreferences() {
        prefs = Gdx.app.getPreferences("noiraude_prefs");
        // Nothing changes unless "update" is true. The flag is cleared below, so a resume without
        // new settings keeps the current bodies.
        if (prefs.getBoolean("update")) {
        
            touch = prefs.getBoolean("touch");
            gravity = prefs.getBoolean("gravity");
            variance = prefs.getBoolean("variance");
            color = prefs.getInteger("color");
            number = prefs.getInteger("number");
            velocity = prefs.getFloat("velocity");
            size = prefs.getInteger("size");
            mode = prefs.getInteger("mode");

            // The previous background texture is disposed before a replacement loads. The
            // external-storage image is used if it exists, otherwise the bundled bg.png.
            File file = new File(Environment.getExternalStorageDirectory(), "noiraude_background.png");
            if (bg != null) bg.getTexture().dispose();
            if (file.exists()) {
                bg = new TextureRegion(new Texture(Gdx.files.absolute(file.getAbsolutePath())));
            } else {
                bg = new TextureRegion(new Texture(Gdx.files.internal("bg.png")));
            }


            // imgRatio is height/width. Mode 0 stretches to the screen, mode 1 fits the whole
            // image and centres it, and any other mode fills the screen and lets the overflow fall
            // off-screen. For example, on 1080x1920 with a square image, mode 1 gives 1080x1080 at
            // bgY=420, while mode 2 gives 1920x1920 at bgX=-420.
            float imgRatio = (float) bg.getRegionHeight() / bg.getRegionWidth();
            float screenRatio = H / W;
            if (mode == 0) {
                scaleX = W;
                scaleY = H;
                bgX = 0;
                bgY = 0;
            } else if (mode == 1) {
                if (screenRatio > imgRatio) {
                    scaleX = W;
                    scaleY = W * imgRatio;
                    bgX = 0;
                    bgY = (H - scaleY) / 2;
                } else {
                    scaleX = H / imgRatio;
                    scaleY = H;
                    bgX = (W - scaleX) / 2;
                    bgY = 0;
                }
            } else {
                if (screenRatio > imgRatio) {
                    scaleX = H / imgRatio;
                    scaleY = H;
                    bgX = (W - scaleX) / 2;
                    bgY = 0;
                } else {
                    scaleX = W;
                    scaleY = W * imgRatio;
                    bgX = 0;
                    bgY = (H - scaleY) / 2;
                }
            }


            prefs.putBoolean("update", false).flush();

            // Only dynamic bodies are destroyed, so the walls survive each reload.
            bodies = new Array<Body>();
            world.getBodies(bodies);
            for (Body b : bodies) {
                if (b == null) continue;
                if (b.getType() == BodyDef.BodyType.DynamicBody) {
                    world.destroyBody(b);
                }
            }


            for (int i = 1; i <= number; i++) {
                // Each coordinate is truncated to an int, with x in [W/size, W) and y in [W/size,
                // H).
                spawnNoiraude((int) (W / size + Math.random() * (W - W / size)), (int) (W / size + Math.random() * (H - W / size)));
            }

            if(touch){
                Gdx.input.setInputProcessor(new InputAdapter(){
                    @Override
                    public boolean touchDown (int x, int y, int pointer, int button) {
                        // The touch is converted to world coordinates, and a tiny box around it is
                        // queried for a containing fixture.
                        camera.unproject(testPoint.set(x, y, 0));
                        hitBody = null;
                        world.QueryAABB(callback, testPoint.x - 0.0001f, testPoint.y - 0.0001f, testPoint.x + 0.0001f, testPoint.y + 0.0001f);
                        // Tapping a dynamic body removes it. Otherwise a body spawns if fewer than
                        // number dynamic bodies exist, with y flipped as H-y because screen y
                        // grows downward.
                        if (hitBody != null && hitBody.getType() == BodyDef.BodyType.DynamicBody) {
                            world.destroyBody(hitBody);
                        } else if(world.getBodyCount()-4<number) spawnNoiraude(x,(int)H-y);


                        return true;
                    }
                });
            }
            else{
                Gdx.input.setInputProcessor(null);
            }
            // When gravity is on, render sets it from the accelerometer; otherwise it is zeroed
            // here.
            if(!gravity)
                world.setGravity(new Vector2(0, 0));

        }
    }

    public void spawnNoiraude(int xpos, int ypos) {

        BodyDef bodyDef = new BodyDef();
        float[] data = {0, 1};
        // data[0]=0 draws noiraudeB and 1 draws noiraudeW. Color 1 alternates the two by the
        // parity of the body count before this body is created; values other than 0, 1 and 2 leave
        // 0.
        if (color == 1) {
            if (world.getBodyCount() % 2 == 0) {
                data[0] = 1;
            } else {
                data[0] = 0;
            }
        } else if (color == 0) {
            data[0] = 0;
        } else if (color == 2) {
            data[0] = 1;
        }

        if (variance) {
            // With variance on, the scale is random in [0.5, 1.5); otherwise it stays 1.
            data[1] = (float) Math.random() + 0.5f;
        }

        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(xpos, ypos);
        Body body = world.createBody(bodyDef);
        CircleShape circle = new CircleShape();
        // The radius is half the drawn sprite width times the scale, truncated to an int.
        circle.setRadius((int) (data[1] * W / (size * 2)));

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = circle;
        // This equals 1/(πr²) for r = W/(2·size), so a body at scale 1 has a mass of about 1.
        fixtureDef.density = (float) (size * 4 * size / (Math.PI * W * W));
        fixtureDef.friction = 1.0f;
        // The restitution (bounciness) comes directly from the velocity preference.
        fixtureDef.restitution = velocity;
        body.createFixture(fixtureDef);
        circle.dispose();
        body.setUserData(data);
        // A random initial impulse, in the same range as in render, sets the new body moving.
        body.applyLinearImpulse(new Vector2((int) (500 * (Math.random() - 0.5)), (int) (500 * (Math.random() - 0.5))), body.getPosition(), true);

    }
}
