// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.opengl.GlDevice, the GL backend: no GL context is made.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.shaders.GpuDebugOptions;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.systems.GpuDeviceBackend;

public class GlDevice implements GpuDeviceBackend {

    public GlDevice(long window, ShaderSource defaultShaderSource, GpuDebugOptions debugOptions) {
    }

    @Override
    public void close() {
    }

}
