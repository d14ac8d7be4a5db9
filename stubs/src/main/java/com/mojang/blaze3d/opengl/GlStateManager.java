// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.opengl.GlStateManager: hands out GL texture names.
package com.mojang.blaze3d.opengl;

public class GlStateManager {

    private static int lastTexture;

    public static int _genTexture() {
        // This counts from 1 without calling glGenTextures, unlike the game's version.
        return ++lastTexture;
    }

}
