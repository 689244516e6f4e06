/*
 * Finds the GPU's maximum texture size by briefly creating an EGL display, a 64×64 pbuffer surface
 * and a context, querying GL_MAX_TEXTURE_SIZE, and then releasing them all. The first positive
 * result is cached in a static field.
 */
package app.util;

import android.opengl.GLES10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GlTextureLimit {

    private static int maxTextureSize;

    public static int getMaxTextureSize() {
        // A zero or negative result is not cached, so the whole EGL setup runs again on the next
        // call.
        if (maxTextureSize <= 0) {
            EGL10 egl10 = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            egl10.eglInitialize(display, new int[2]);

            EGLConfig[] configs = new EGLConfig[1];
            int[] attrib_list = {
                    12351, 12430, //EGL_COLOR_BUFFER_TYPE, EGL_RGB_BUFFER
                    12329, 0, //EGL_LEVEL
                    12339, 1, //EGL_SURFACE_TYPE, EGL_PBUFFER_BIT
                    12344 //EGL_NONE
            };
            egl10.eglChooseConfig(display, attrib_list, configs, configs.length, new int[1]);
            EGLConfig config = configs[0];

            EGLSurface surface = egl10.eglCreatePbufferSurface(display, config, new int[]{12375, 64, 12374, 64, 12344}); //EGL_WIDTH, EGL_HEIGHT
            EGLContext context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{12440, 1, 12344}); //EGL14.EGL_CONTEXT_CLIENT_VERSION

            egl10.eglMakeCurrent(display, surface, surface, context);
            int[] maxSize = new int[1];
            GLES10.glGetIntegerv(3379, maxSize, 0); //GLES20.GL_MAX_TEXTURE_SIZE

            EGLSurface noSurface = EGL10.EGL_NO_SURFACE;
            egl10.eglMakeCurrent(display, noSurface, noSurface, EGL10.EGL_NO_CONTEXT);

            egl10.eglDestroySurface(display, surface);
            egl10.eglDestroyContext(display, context);
            egl10.eglTerminate(display);

            maxTextureSize = maxSize[0];
        }

        return maxTextureSize;
    }
}
