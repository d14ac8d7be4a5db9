/*
 * Wraps a GL texture name that is registered with WGL_NV_DX_interop. It keeps the interop device
 * and object handles and the D3D shader resource view that the presentation samples from. lock and
 * unlock pass the texture between GL and D3D and must alternate. The presentation returns it
 * locked and unlocks it only around its blit. close undoes the registration and releases the view
 * before GlTexture's own close runs.
 */
package com.github.evmera.perfect_presentation.client;

import com.github.evmera.perfect_presentation.internal.ShaderResourceView;
import com.github.evmera.perfect_presentation.internal.WglDxInterop;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import static java.lang.foreign.ValueLayout.ADDRESS;

/**
 * A GL texture whose storage is a Direct3D 11 texture, shared through WGL_NV_DX_interop. It is locked for GL except
 * while D3D reads it.
 */
public class SharedGlTexture extends GlTexture {

    /**
     * Handle from wglDXOpenDeviceNV, the same for every texture of one presentation; the
     * presentation, not this class, closes it.
     */
    private final MemorySegment interopDevice;
    private final MemorySegment interopObject;
    private final MemorySegment shaderResourceView;

    public SharedGlTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels, int id,
                           MemorySegment interopDevice, MemorySegment interopObject, MemorySegment shaderResourceView) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels, id);
        this.interopDevice = interopDevice;
        this.interopObject = interopObject;
        this.shaderResourceView = shaderResourceView;
    }

    public MemorySegment shaderResourceView() {
        return shaderResourceView;
    }

    /**
     * Hands the texture to GL.
     */
    public void lock() {
        try (Arena arena = Arena.ofConfined()) {
            // The call takes an array of handles, so the one handle is copied into a one-element
            // array; the confined arena frees it when the block ends, and a zero result throws.
            if (WglDxInterop.lockObjects(interopDevice, 1, arena.allocateFrom(ADDRESS, interopObject)) == 0) {
                throw new IllegalStateException("wglDXLockObjectsNV failed for GL texture " + glId());
            }
        }
    }

    /**
     * Hands the texture to D3D.
     */
    public void unlock() {
        try (Arena arena = Arena.ofConfined()) {
            if (WglDxInterop.unlockObjects(interopDevice, 1, arena.allocateFrom(ADDRESS, interopObject)) == 0) {
                throw new IllegalStateException("wglDXUnlockObjectsNV failed for GL texture " + glId());
            }
        }
    }

    @Override
    public void close() {
        // Unregistration comes first, while the view still holds the D3D texture; the two were its
        // only references after creation.
        WglDxInterop.unregisterObject(interopDevice, interopObject);
        ShaderResourceView.wrap(shaderResourceView).release();
        super.close();
    }

}
