/*
 * Stand-in for the device's EGL (android-all's EGLContext reaches JNI-only code that cannot run on the JVM).
 * It answers libGDX's ES 2.0 check with one config and has no display, so GLSurfaceView's own GL thread stops;
 * com.dalneren.nlp.Phone plays that thread instead.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new EGL10() {
        public EGLDisplay eglGetDisplay(Object display) { return EGL_NO_DISPLAY; }
        public boolean eglInitialize(EGLDisplay display, int[] version) { return false; }
        public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
            // Reports one config but leaves configs unfilled; a real EGL writes them.
            count[0] = 1;
            return true;
        }
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
        public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
        public boolean eglTerminate(EGLDisplay display) { return true; }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
