// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.shaders.ShaderSource: the GL backend's shader source; the mod reads none.
package com.mojang.blaze3d.shaders;

public interface ShaderSource {
}
