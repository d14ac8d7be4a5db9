/*
 * Wraps a COM sampler object whose vtable is read as eight pointer slots, on top of DeviceChild.
 * wrap narrows the given segment to the object's vtable pointer and creates Impl; Impl's static
 * block builds a var handle over the layout path vtable, dereference, slot index, and the
 * constructor passes the segment to DeviceChildImpl.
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
 * ID3D11SamplerState: COM interface wrapper whose vtable is viewed as eight pointer slots.
 */
public interface SamplerState extends DeviceChild {

    /**
     * Eight address slots, 8 × 8 = 64 bytes, reached through the pointer at offset 0 of the
     * object.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(8, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        // A target of 52 bytes at 4-byte alignment, in addition to the common shapes.
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(52, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * Must come after vtableLayout, since initialize reads it and interface fields initialize in
     * textual order.
     */
    boolean initialized = initialize();

    static SamplerState wrap(MemorySegment comObject) {
        // reinterpret(8L) gives the segment exactly the size of the single vtable pointer field,
        // which the layout path dereferences.
        return new Impl(comObject.reinterpret(8L));
    }

    final class Impl extends DeviceChild.DeviceChildImpl implements SamplerState {

        static {
            // The path gives coordinates of segment, base offset and slot; slot 7, the last, is at
            // byte 56.
            SamplerState.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        protected Impl(MemorySegment comObject) {
            super(comObject);
        }
    }
}
