/*
 * Checks what PerfectPresentationClient.getBackendExtensions gives back. For a GpuDevice built on
 * a GlDevice it returns that same backend object, both when the device is passed in and, with no
 * argument, once RenderSystem.initRenderer holds that device. For a device on a backend that is
 * not a GlDevice it returns null.
 */
package com.github.evmera.perfect_presentation.client;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class PerfectPresentationClientTest {

    @Test
    void theGlBackendHasTheExtensions() {
        GlDevice backend = new GlDevice(1L, null, null);
        RenderSystem.initRenderer(new GpuDevice(backend));
        assertSame(backend, PerfectPresentationClient.getBackendExtensions(RenderSystem.getDevice()));
        assertSame(backend, PerfectPresentationClient.getBackendExtensions());
    }

    @Test
    void aBackendWithoutTheExtensionsHasNone() {
        // Goes through the GpuDeviceAccessor mixin: a ClassCastException here means it did not apply.
        assertNull(PerfectPresentationClient.getBackendExtensions(new GpuDevice(() -> { })));
    }

}
