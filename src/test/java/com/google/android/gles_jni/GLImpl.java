/*
 * Part of the stand-in for the host's renderer (see javax.microedition.khronos.egl.EGLContext in
 * this tree): EGL10's own constants (EGL_NO_CONTEXT) build the platform's GL context object, whose
 * class loads the missing native library. This copy, ahead of android-all on the test class path,
 * is an OpenGL ES context that draws nothing.
 */
package com.google.android.gles_jni;

public class GLImpl implements javax.microedition.khronos.opengles.GL {
}
