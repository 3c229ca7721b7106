/*
 * Reports whether an OpenGL ES extension name appears in the GL_EXTENSIONS string, which is cached
 * in a static field after the first query. If no EGL context is current on the calling thread,
 * initEgl makes a 64x64 pbuffer with an ES 1 context current so glGetString has something to read,
 * and releaseEgl tears it down afterwards. If a context is already current, it is used as is and
 * left in place. The EGL display and surface are static and shared by both methods.
 */
package com.valtavik.utils;

import android.opengl.EGL14;
import android.opengl.GLES10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GLUtils {
    public static boolean getGLExtSupport(String ext) {
        if (glExtensions != "")
            return glExtensions.contains(ext);

        boolean egl =initEgl();

        glExtensions = GLES10.glGetString(GLES10.GL_EXTENSIONS);

        if (egl)
            releaseEgl();

        // glGetString gives null without a usable context; storing the empty literal makes the
        // next call query again.
        if (glExtensions == null)
            glExtensions = "";

        // This is a substring match, so asking for "GL_X" is also true when only "GL_X_extra" is
        // listed.
        return glExtensions.contains(ext);
    }

    static boolean initEgl() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext ec = egl.eglGetCurrentContext();

        // Returning false tells the caller not to release a context it did not create.
        if (!ec.equals(EGL10.EGL_NO_CONTEXT)) {
            return false;
        }

        if (display == null) display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] config_attr = new int[] {
            EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
            EGL10.EGL_LEVEL, 0,
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
            EGL10.EGL_NONE
        };

        EGLConfig[] eglConfig = new EGLConfig[1];
        int[] num_config = new int[1];
        // Asks for one config with an RGB colour buffer, level 0 and pbuffer support.
        egl.eglChooseConfig(display, config_attr, eglConfig, 1, num_config);

        EGLConfig myConfig = eglConfig[0];

        int[] surf_attr = new int[] {EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 64, EGL10.EGL_NONE};

        if (surface == null) surface = egl.eglCreatePbufferSurface(display, myConfig, surf_attr);

        // Client version 1 matches the GLES10 call used to read the extensions.
        int[] ctx_attrib = new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE};
        EGLContext context = egl.eglCreateContext(display, myConfig, EGL10.EGL_NO_CONTEXT, ctx_attrib);

        egl.eglMakeCurrent(display, surface, surface, context);
        return true;
    }

    static void releaseEgl() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext ec = egl.eglGetCurrentContext();

        // Destroys whatever context is current, so this must only follow an initEgl call that
        // returned true.
        if (ec.equals(EGL10.EGL_NO_CONTEXT)) return;

        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, ec);
        egl.eglTerminate(display);
    }

    static EGLSurface surface;
    static EGLDisplay display;

    static String glExtensions = "";
}
