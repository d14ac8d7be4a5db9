// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.textures.TextureFormat: only what the mod and the example use.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8
}
