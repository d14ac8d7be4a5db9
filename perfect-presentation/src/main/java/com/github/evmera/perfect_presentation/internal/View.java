/*
 * Describes the eight-slot COM view base built on DeviceChild, with an open Impl that
 * RenderTargetView and ShaderResourceView extend. Loading Impl builds a var handle over the
 * eight-slot path, and each subclass Impl then builds its own over a wider layout.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

import static java.lang.foreign.MemoryLayout.PathElement.dereferenceElement;
import static java.lang.foreign.MemoryLayout.PathElement.groupElement;
import static java.lang.foreign.MemoryLayout.PathElement.sequenceElement;
import static java.lang.foreign.MemoryLayout.structLayout;
import static java.lang.foreign.ValueLayout.ADDRESS;

/**
 * ID3D11View, an eight-slot base interface; RenderTargetView and ShaderResourceView derive from it,
 * so Impl is non-final.
 */
public interface View extends DeviceChild {

    /**
     * Eight address slots, 8 × 8 = 64 bytes; the derived views reuse this prefix and add a ninth
     * slot.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * Follows vtableLayout because initialize reads it, and interface fields initialize in textual
     * order.
     */
    boolean initialized = initialize();

    class Impl extends DeviceChild.DeviceChildImpl implements View {

        static {
            // Subclasses initialize this class first, so this handle is built before any derived
            // Impl builds its own.
            View.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        protected Impl(MemorySegment comObject) {
            // Subclass constructors pass the segment up through here unchanged, on to
            // DeviceChildImpl.
            super(comObject);
        }
    }
}
