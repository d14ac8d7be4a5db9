/*
 * Holds the client's static configuration and checks whether a render device's backend, reached
 * through a mixin accessor, implements GpuDeviceBackendExtensions, giving null when it does not.
 */
package com.github.evmera.perfect_presentation.client;

import com.github.evmera.perfect_presentation.client.mixin.GpuDeviceAccessor;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

public class PerfectPresentationClient implements ClientModInitializer {


    /**
     * The debug-layer flag is true only when the loader reports a development environment, and it
     * is fixed once, when this class is loaded.
     */
    public static Config config = new Config(FabricLoader.getInstance().isDevelopmentEnvironment());

    @Override
    public void onInitializeClient() {

    }

    public record Config(boolean useDxDebugLayer) {

    }

    public static @Nullable GpuDeviceBackendExtensions getBackendExtensions(GpuDevice device) {
        if (((GpuDeviceAccessor) device).perfect_presentation$getBackend() instanceof GpuDeviceBackendExtensions ext) {
            return ext;
        } else {
            return null;
        }
    }

    /**
     * Runs the same check on the device that RenderSystem currently holds.
     */
    public static @Nullable GpuDeviceBackendExtensions getBackendExtensions() {
        return getBackendExtensions(RenderSystem.getDevice());
    }

}
