/*
 * Runs the mod's presentation path once with a given window handle. Building the GlDevice also
 * builds the swap chain presentation, through the mixin's constructor hook. The run makes a shared
 * colour texture, blits and presents it twice at swap interval 1, and presents once at interval 0.
 * It then resizes the swap chain and blits a new texture of the new size. Every call after
 * initRenderer goes through the backend extensions, so the device must exist before them.
 */
package com.github.evmera.perfect_presentation.example;

import com.github.evmera.perfect_presentation.client.GpuDeviceBackendExtensions;
import com.github.evmera.perfect_presentation.client.PerfectPresentationClient;
import com.github.evmera.perfect_presentation.client.SharedGlTexture;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.TextureFormat;

/**
 * Does the game's part around the mod: makes the GL backend for the window and presents a few frames through the
 * mod's extensions. The wait and the close go through KERNEL32 and need Windows, so they are left out.
 */
public final class GameExample {

    /** The GLFW handle of the stand-in window (854x480). */
    private static final long WINDOW = 1L;

    public static void main(String[] args) {
        // The two nulls are the default shader source and the debug options; when this returns,
        // the D3D device and swap chain exist too.
        RenderSystem.initRenderer(new GpuDevice(new GlDevice(WINDOW, null, null)));
        System.out.println("GL backend made for the window; D3D11 debug layer: " + PerfectPresentationClient.config.useDxDebugLayer());
        GpuDeviceBackendExtensions extensions = PerfectPresentationClient.getBackendExtensions();

        SharedGlTexture color = createColor(extensions, 854, 480);
        extensions.perfect_presentation$setSwapInterval(1);
        for (int frame = 1; frame <= 2; frame++) {
            extensions.perfect_presentation$blitSharedTextureToSwapChain(color);
            extensions.perfect_presentation$swapChainPresent();
            System.out.println("Frame " + frame + " blitted and presented with swap interval 1");
        }
        // No blit comes before this present; only the interval, and with it the tearing flag,
        // changes.
        extensions.perfect_presentation$setSwapInterval(0);
        extensions.perfect_presentation$swapChainPresent();
        System.out.println("Presented with swap interval 0 (tearing allowed)");

        // Resizing drops the cached render target view, so the next blit rebuilds it with a
        // 1280x720 viewport.
        extensions.perfect_presentation$resizeSwapChain(1280, 720);
        System.out.println("Swap chain resized to 1280x720");
        // Closing unregisters the old texture from interop and releases its view; a new one is
        // then made at the back buffer's new size.
        color.close();
        color = createColor(extensions, 1280, 720);
        extensions.perfect_presentation$blitSharedTextureToSwapChain(color);
        extensions.perfect_presentation$swapChainPresent();
        System.out.println("Frame 3 blitted and presented at 1280x720");
    }

    /**
     * The cast holds because the presentation's createSharedTexture returns a SharedGlTexture,
     * already locked for GL.
     */
    private static SharedGlTexture createColor(GpuDeviceBackendExtensions extensions, int width, int height) {
        SharedGlTexture color = (SharedGlTexture) extensions.perfect_presentation$createSharedTexture("Main / Color", 0, TextureFormat.RGBA8, width, height);
        System.out.println("Shared texture \"" + color.getLabel() + "\" " + color.getWidth(0) + "x" + color.getHeight(0) + " " + color.getFormat() + ", GL texture " + color.glId());
        return color;
    }

}
