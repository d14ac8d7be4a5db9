// Stand-in for the game's (Minecraft's) com.mojang.blaze3d.opengl.GlTexture: only what the mod and the example use.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class GlTexture extends GpuTexture {

    protected final int id;
    protected boolean closed;

    protected GlTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels, int id) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
    }

    @Override
    public void close() {
        closed = true;
    }

    public int glId() {
        return id;
    }

}
