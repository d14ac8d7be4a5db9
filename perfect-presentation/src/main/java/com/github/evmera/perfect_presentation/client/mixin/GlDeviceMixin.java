/*
 * Gives each GlDevice one SwapChainPresentation, built from the Win32 window behind the GLFW
 * window when the constructor returns. The presentation is closed at the start of the device's
 * close. Every GpuDeviceBackendExtensions method forwards to that presentation, so none may be
 * called before construction ends or after close.
 */
package com.github.evmera.perfect_presentation.client.mixin;

import com.github.evmera.perfect_presentation.client.GpuDeviceBackendExtensions;
import com.github.evmera.perfect_presentation.client.SharedGlTexture;
import com.github.evmera.perfect_presentation.client.SwapChainPresentation;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.shaders.GpuDebugOptions;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFWNativeWin32;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the game's GL backend present through the swap chain: the presentation lives as long as the backend.
 */
@Mixin(GlDevice.class)
public abstract class GlDeviceMixin implements GpuDeviceBackendExtensions {

    @Unique
    private SwapChainPresentation perfect_presentation$presentation;

    /**
     * Injected at RETURN so the presentation is built after GlDevice's own constructor has run;
     * the GLFW handle is turned into an HWND first.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void perfect_presentation$createPresentation(long window, ShaderSource defaultShaderSource, GpuDebugOptions debugOptions, CallbackInfo ci) {
        perfect_presentation$presentation = new SwapChainPresentation(GLFWNativeWin32.glfwGetWin32Window(window));
    }

    /**
     * At HEAD, so the presentation is released before the rest of GlDevice.close runs.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void perfect_presentation$closePresentation(CallbackInfo ci) {
        perfect_presentation$presentation.close();
    }

    @Override
    public GpuTexture perfect_presentation$createSharedTexture(@Nullable Supplier<String> label, int usage, TextureFormat format, int width, int height) {
        // A null supplier gives a null label; otherwise the supplier is read exactly once, here.
        return perfect_presentation$createSharedTexture(label == null ? null : label.get(), usage, format, width, height);
    }

    @Override
    public GpuTexture perfect_presentation$createSharedTexture(@Nullable String label, int usage, TextureFormat format, int width, int height) {
        // The result is a SharedGlTexture that is already locked for GL.
        return perfect_presentation$presentation.createSharedTexture(label, usage, format, width, height);
    }

    @Override
    public void perfect_presentation$swapChainPresent() {
        perfect_presentation$presentation.present();
    }

    @Override
    public void perfect_presentation$resizeSwapChain(int width, int height) {
        perfect_presentation$presentation.resizeSwapChain(width, height);
    }

    @Override
    public void perfect_presentation$waitForSwapChainSignal() {
        perfect_presentation$presentation.waitForSwapChainSignal();
    }

    @Override
    public void perfect_presentation$blitSharedTextureToSwapChain(SharedGlTexture src) {
        // src must be locked for GL; it is locked again when this returns.
        perfect_presentation$presentation.blitSharedTextureToSwapChain(src);
    }

    @Override
    public void perfect_presentation$setSwapInterval(int interval) {
        perfect_presentation$presentation.setSwapInterval(interval);
    }

}
