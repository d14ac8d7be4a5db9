// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.textures.GpuTexture: only what the mod and the example use.
package com.mojang.blaze3d.textures;

/**
 * Keeps usage, depthOrLayers and mipLevels but, unlike the game's class, exposes no getters for
 * them.
 */
public abstract class GpuTexture implements AutoCloseable {

    private final int usage;
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;

    public GpuTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public String getLabel() {
        return label;
    }

    public TextureFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    @Override
    public abstract void close();

}
