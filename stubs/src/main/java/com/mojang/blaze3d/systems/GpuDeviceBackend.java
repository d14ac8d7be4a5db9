// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.systems.GpuDeviceBackend: only what the mod and the example use.
package com.mojang.blaze3d.systems;

public interface GpuDeviceBackend {

    void close();

}
