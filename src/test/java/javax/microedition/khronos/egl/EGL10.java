/*
 * Declares the EGL 1.0 constants and entry points that EGLContext's dynamic proxy implements. The
 * four object constants are null, and the proxy answers every object-returning call with null. A
 * display, context or surface that a caller gets back therefore compares equal to the matching
 * EGL_NO_ constant.
 */
package javax.microedition.khronos.egl;

/**
 * The test host's copy of the EGL 1.0 interface (see {@link EGLContext}): the framework's version
 * creates native EGL objects for its constants, which Robolectric cannot load.
 */
public interface EGL10 extends EGL {
    /**
     * Constant expressions, which Java inlines at each use, so reading them does not initialize
     * this interface.
     */
    int EGL_LEVEL = 12329;
    int EGL_SURFACE_TYPE = 12339;
    int EGL_NONE = 12344;
    int EGL_COLOR_BUFFER_TYPE = 12351;
    int EGL_RGB_BUFFER = 12430;
    int EGL_HEIGHT = 12374;
    int EGL_WIDTH = 12375;
    int EGL_PBUFFER_BIT = 1;
    Object EGL_DEFAULT_DISPLAY = null;
    EGLDisplay EGL_NO_DISPLAY = null;
    EGLContext EGL_NO_CONTEXT = null;
    EGLSurface EGL_NO_SURFACE = null;

    /**
     * a4 receives the number of matching configurations; the proxy writes 0 there and returns
     * false.
     */
    boolean eglChooseConfig(EGLDisplay a0, int[] a1, EGLConfig[] a2, int a3, int[] a4);
    boolean eglCopyBuffers(EGLDisplay a0, EGLSurface a1, Object a2);
    EGLContext eglCreateContext(EGLDisplay a0, EGLConfig a1, EGLContext a2, int[] a3);
    EGLSurface eglCreatePbufferSurface(EGLDisplay a0, EGLConfig a1, int[] a2);
    EGLSurface eglCreatePixmapSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3);
    EGLSurface eglCreateWindowSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3);
    boolean eglDestroyContext(EGLDisplay a0, EGLContext a1);
    boolean eglDestroySurface(EGLDisplay a0, EGLSurface a1);
    boolean eglGetConfigAttrib(EGLDisplay a0, EGLConfig a1, int a2, int[] a3);
    boolean eglGetConfigs(EGLDisplay a0, EGLConfig[] a1, int a2, int[] a3);
    EGLContext eglGetCurrentContext();
    EGLDisplay eglGetCurrentDisplay();
    EGLSurface eglGetCurrentSurface(int a0);
    EGLDisplay eglGetDisplay(Object a0);
    /**
     * The proxy returns 0 here, as it does for every int result.
     */
    int eglGetError();
    boolean eglInitialize(EGLDisplay a0, int[] a1);
    boolean eglMakeCurrent(EGLDisplay a0, EGLSurface a1, EGLSurface a2, EGLContext a3);
    boolean eglQueryContext(EGLDisplay a0, EGLContext a1, int a2, int[] a3);
    String eglQueryString(EGLDisplay a0, int a1);
    boolean eglQuerySurface(EGLDisplay a0, EGLSurface a1, int a2, int[] a3);
    boolean eglReleaseThread();
    boolean eglSwapBuffers(EGLDisplay a0, EGLSurface a1);
    boolean eglTerminate(EGLDisplay a0);
    boolean eglWaitGL();
    boolean eglWaitNative(int a0, Object a1);
}
