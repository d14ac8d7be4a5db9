// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.systems.GpuDevice: only what the mod and the example use.
package com.mojang.blaze3d.systems;

public class GpuDevice {

    private final GpuDeviceBackend backend;

    public GpuDevice(GpuDeviceBackend backend) {
        this.backend = backend;
    }

    public void close() {
        backend.close();
    }

}
