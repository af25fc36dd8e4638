/*
 * Stand-in for the device's EGL10 (android-all's constants build JNI-only objects): the constants and the calls
 * that libGDX and GLSurfaceView make before the GL thread stops. See EGLContext beside it.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Declares none of EGL10's int constants and few of its calls.
 */
public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;
    EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {};
    EGLContext EGL_NO_CONTEXT = new EGLContext() {
        public GL getGL() { return null; }
    };
    EGLSurface EGL_NO_SURFACE = new EGLSurface() {};

    EGLDisplay eglGetDisplay(Object display);
    boolean eglInitialize(EGLDisplay display, int[] version);
    boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count);
    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);
    EGLContext eglGetCurrentContext();
    boolean eglTerminate(EGLDisplay display);
}
