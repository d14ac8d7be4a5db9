/*
 * Describes a COM factory object whose vtable is read as twelve pointer slots, based on
 * DxgiObject. The interface fields build the layout when the interface initializes, and Impl
 * passes the object segment up to DxgiObjectImpl after its static block has built a var handle
 * over that layout.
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
 * IDXGIFactory: twelve-slot wrapper; DxgiFactory1 extends it, so Impl stays open.
 */
public interface DxgiFactoryBase extends DxgiObject {

    /**
     * 12 address slots, 12 × 8 = 96 bytes, reached through the single pointer stored at offset 0
     * of the object.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(12, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        // An address whose target is an unbounded byte sequence, so memory read through it is not
        // limited to a fixed size.
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        // Target of 16 bytes at 4-byte alignment, the same shape the loader uses for an interface
        // identifier.
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(72, ValueLayout.JAVA_BYTE).withByteAlignment(8));
        return true;
    }

    /**
     * Must stay below vtableLayout, because interface fields initialize top to bottom and
     * initialize reads vtableLayout.
     */
    boolean initialized = initialize();

    class Impl extends DxgiObjectImpl implements DxgiFactoryBase {

        static {
            // Coordinates are segment, base offset and slot index; for example, slot 5 loads the
            // address at byte 40 of the vtable.
            DxgiFactoryBase.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        protected Impl(MemorySegment comObject) {
            super(comObject);
        }
    }
}
