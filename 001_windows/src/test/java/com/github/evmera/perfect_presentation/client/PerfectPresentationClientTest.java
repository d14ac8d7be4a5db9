package com.github.evmera.perfect_presentation.client;

import com.mojang.blaze3d.systems.GpuDevice;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class PerfectPresentationClientTest {

    @Test
    void aBackendWithoutTheExtensionsHasNone() {
        // Goes through the GpuDeviceAccessor mixin: a ClassCastException here means it did not apply.
        assertNull(PerfectPresentationClient.getBackendExtensions(new GpuDevice(() -> { })));
    }

}
