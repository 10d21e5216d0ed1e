/*
 * Stand-in for the host's renderer. Robolectric, the host, has no EGL: the platform's EGLContext
 * lies in javax, which Robolectric neither instruments nor shadows, so its EGL10 implementation
 * fails on its missing native library. This copy, ahead of android-all on the test class path,
 * hands out an EGL10 that does nothing and answers as a device without a GPU display does (false,
 * 0 or no object), so code that draws through EGL10 (CameraPreviewView.clearSurface) runs on.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) ->
                    method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}
