package com.calsalin.nativelib;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Asks EGL for 8-bit RGB colour, a 16-bit depth buffer and 4× multisampling, or for no
 * multisampling when no config has it.
 */
public class OpenglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    @Override
    public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay eglDisplay) {
        //指定配置的参数
        int[] attributes = new int[]{
                //EGL_LEVEL：              帧缓冲层级，0 为默认层
                EGL10.EGL_LEVEL, 0,
                //EGL_RENDERABLE_TYPE：    渲染类型，OpenGL ES 2.0
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                //EGL_COLOR_BUFFER_TYPE：  颜色缓冲类型，RGB
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                //EGL_RED_SIZE：           各种颜色分量的大小
                /**
                 * 颜色分量,设为 8 表示该颜色分量占 8 位，我们使用的是 RGB888，所以分别都设为 8，
                 * 如果你使用的是 RGBA，增加 EGL10.EGL_ALPHA_SIZE,并设置 EGL10.EGL_ALPHA_SIZE，8 或者其他
                 */
                EGL10.EGL_RED_SIZE, 8,
                //EGL_GREEN_SIZE：         G
                EGL10.EGL_GREEN_SIZE, 8,
                //EGL_BLUE_SIZE：          B
                EGL10.EGL_BLUE_SIZE, 8,
                //EGL_DEPTH_SIZE：         如果指定了值，需要开启深度测试
                EGL10.EGL_DEPTH_SIZE, 16,
                //EGL_SAMPLE_BUFFERS：     和 EGL_SAMPLES 一起使用，如果大于0，开启多重采样
                /**
                 * 是否使用多重采样,设置为 1 表示启用多重采样。
                 * 缓冲,是否有采样。如果 > 0 表示启用，暂时只是了解多重采样是一种抗锯齿技术，这个值不能随便设置，只能设置为 0 或者 1
                 */
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                //EGL_SAMPLES：            采样的个数，主要用来做抗锯齿的，可以使得 GLSurfaceView 的画面不那么生硬
                /**
                 * 使用多重采样时，设置每个像素的采样数。只有EGL_SAMPLE_BUFFERS字段为1才有意义
                 * egl_samples:如果 sample buffers >0, egl_samples 返回一个内部使用的多重采样buffer大小。为0意味着指定的sample buffers不能提供大于这个数目的采样
                 */
                EGL10.EGL_SAMPLES, 4,
                //结束符
                EGL10.EGL_NONE};

        //符合条件的配置存入 configs 数组，只取第一个
        EGLConfig[] configs = new EGLConfig[1];
        int[] configNum = new int[1];
        //这步就能根据上面设置的内容找到对应的 Config 配置
        egl10.eglChooseConfig(eglDisplay, attributes, configs, 1, configNum);

        // No config matched every attribute: ask again with EGL_SAMPLE_BUFFERS and EGL_SAMPLES at 0.
        if (configNum[0] == 0) {
            attributes[attributes.length - 4] = 0;
            attributes[attributes.length - 2] = 0;
            egl10.eglChooseConfig(eglDisplay, attributes, configs, 1, configNum);
        }
        if (configNum[0] == 0) {
            // No EGLConfigs were returned.
            return null;
        }
        return configs[0];
    }
}
