/*
 * Describes a COM factory object whose vtable is read as fourteen pointer slots, extending the
 * twelve-slot DxgiFactoryBase. Impl inherits its object handling from DxgiFactoryBase.Impl and
 * only adds a static block that builds a var handle over the fourteen-slot layout.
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
 * IDXGIFactory1: fourteen-slot extension of DxgiFactoryBase; it keeps its own layout field,
 * vtableLayout, beside the inherited one.
 */
public interface DxgiFactory1 extends DxgiFactoryBase {

    /**
     * 14 address slots, 14 × 8 = 112 bytes; the first 12 slots line up with the 96 bytes that
     * DxgiFactoryBase describes.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(14, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        // Same address shapes as DxgiFactoryBase's initialize, including the 8-aligned 72-byte
        // target.
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(72, ValueLayout.JAVA_BYTE).withByteAlignment(8));
        return true;
    }

    /**
     * Placed after vtableLayout so that initialize does not read it before it is assigned.
     */
    boolean initialized = initialize();

    class Impl extends DxgiFactoryBase.Impl implements DxgiFactory1 {

        static {
            // Qualified with DxgiFactory1 so the handle is built over the 14-slot layout, not the
            // 12-slot one that Impl can also reach through its superclass.
            DxgiFactory1.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        protected Impl(MemorySegment comObject) {
            super(comObject);
        }
    }
}
