/*
 * Declares the extra operations a GPU device backend offers: creating shared textures, presenting,
 * resizing and signalling a swap chain, copying a SharedGlTexture into it, and setting the swap
 * interval.
 */
package com.github.evmera.perfect_presentation.client;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public interface GpuDeviceBackendExtensions {

    /**
     * The two overloads differ only in how the label is passed: a supplier or a plain string, and
     * either may be null.
     */
    GpuTexture perfect_presentation$createSharedTexture(@Nullable Supplier<String> label, int usage, TextureFormat format, int width, int height);
    GpuTexture perfect_presentation$createSharedTexture(@Nullable String label, int usage, TextureFormat format, int width, int height);

    void perfect_presentation$swapChainPresent();

    void perfect_presentation$resizeSwapChain(int width, int height);

    void perfect_presentation$waitForSwapChainSignal();

    void perfect_presentation$blitSharedTextureToSwapChain(SharedGlTexture src);

    void perfect_presentation$setSwapInterval(int interval);

}
