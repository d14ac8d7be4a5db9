package com.github.evmera.perfect_presentation.client;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.TextureFormat;

/**
 * A GL texture whose storage is a Direct3D 11 texture, shared through WGL_NV_DX_interop.
 */
public class SharedGlTexture extends GlTexture {

    public SharedGlTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels, int id) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels, id);
    }

}
