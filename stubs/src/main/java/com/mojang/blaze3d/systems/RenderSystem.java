// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.systems.RenderSystem: only what the mod and the example use.
package com.mojang.blaze3d.systems;

public class RenderSystem {

    private static GpuDevice DEVICE;

    public static void initRenderer(GpuDevice device) {
        DEVICE = device;
    }

    public static GpuDevice getDevice() {
        if (DEVICE == null) {
            throw new IllegalStateException("Can't getDevice() before it was initialized");
        }
        return DEVICE;
    }

}
