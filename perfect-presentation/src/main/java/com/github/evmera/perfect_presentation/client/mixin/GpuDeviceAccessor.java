/*
 * Exposes the backend field of GpuDevice through a Mixin accessor, so code can cast a GpuDevice to
 * this interface and read that backend.
 */
package com.github.evmera.perfect_presentation.client.mixin;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuDeviceBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GpuDevice.class)
public interface GpuDeviceAccessor {

    @Accessor("backend")
    GpuDeviceBackend perfect_presentation$getBackend();

}
