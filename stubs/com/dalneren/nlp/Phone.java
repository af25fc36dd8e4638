/*
 * Stand-in for the phone around a live wallpaper under Robolectric: its accelerometer, the wallpaper host that
 * drives the engine as Android does, and the GPU. The GPU part plays GLSurfaceView's GL thread (surface created,
 * surface changed, then a frame every 16 ms) with a GL that draws nothing: it names ES 2.0, reports shaders
 * compiled and programs linked, hands out ids and answers 0 to every other query.
 */
package com.dalneren.nlp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

public final class Phone extends Thread implements InvocationHandler {
    public final WallpaperService.Engine engine;
    final int width, height;
    final Object gl = Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class, GL10.class}, this);
    final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) Gdx.graphics;
    long frames;
    int ids;
    volatile boolean on = true;

    Phone(WallpaperService.Engine engine, int width, int height) {
        super("GL stand-in");
        this.engine = engine;
        this.width = width;
        this.height = height;
    }

    /** Starts the wallpaper service, shows its engine on a width x height screen and waits for the first frame. */
    public static Phone show(Class<? extends WallpaperService> service, int width, int height) throws InterruptedException {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        WallpaperService.Engine engine = Robolectric.setupService(service).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        Phone phone = new Phone(engine, width, height);
        phone.start();
        phone.visible(true);
        phone.frames(1);
        return phone;
    }

    /** The framework sets the reported visibility before it tells the engine. */
    public void visible(boolean visible) {
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** A tap at screen pixel (x, y), y counted from the top; it reaches an engine that asked for touch events. */
    public void tap(float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            engine.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        frames(2);
    }

    /** The accelerometer reads (x, y, z) in m/s². */
    public void tilt(float x, float y, float z) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    /** Waits until n more frames are drawn. */
    public synchronized void frames(int n) throws InterruptedException {
        long end = frames + n;
        while (frames < end) {
            if (!isAlive()) throw new IllegalStateException("the GL thread stopped");
            wait(100);
        }
    }

    /** Runs a look at the app between two frames. */
    public synchronized <T> T read(Callable<T> look) throws Exception {
        return look.call();
    }

    public void off() throws InterruptedException {
        on = false;
        join();
    }

    @Override
    public void run() {
        Gdx.graphics.setGL20((GL20) gl);
        // GLSurfaceView passes the chosen EGLConfig here; this stub passes null.
        renderer.onSurfaceCreated((GL10) gl, null);
        renderer.onSurfaceChanged((GL10) gl, width, height);
        while (on) {
            synchronized (this) {
                // Unlike on GLSurfaceView's thread, the frame is drawn while this object's lock is
                // held, so read() never runs mid-frame.
                renderer.onDrawFrame((GL10) gl);
                frames++;
                notifyAll();
            }
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("glGetString")) return "OpenGL ES 2.0 stand-in";
        if (name.startsWith("glGen") || name.startsWith("glCreate")) return ++ids;
        if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
            int pname = (Integer) args[1];
            ((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
        }
        Class<?> type = method.getReturnType();
        if (type == String.class) return "";
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }
}
