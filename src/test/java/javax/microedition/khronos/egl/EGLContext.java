package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * The test host's stand-in for the device's EGL (no GPU here): Robolectric loads this package
 * from the class path without instrumenting it, and the framework's EGLContext would load a native
 * EGL library that Robolectric does not have. This EGL offers no display and no configuration, as
 * a device without OpenGL would, so callers take their own fallback.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    ((int[]) args[4])[0] = 0;
                }
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}
