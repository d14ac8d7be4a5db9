// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.shaders.GpuDebugOptions: the GL backend's debug settings; the mod reads none.
package com.mojang.blaze3d.shaders;

public record GpuDebugOptions() {
}
