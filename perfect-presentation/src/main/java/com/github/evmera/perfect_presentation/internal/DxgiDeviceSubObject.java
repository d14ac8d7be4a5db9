/*
 * Describes a COM object whose vtable is read as eight pointer slots, layered on DxgiObject. The
 * interface holds the layout, and Impl only forwards the object segment to DxgiObjectImpl after
 * its static block has built a var handle over that layout.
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
 * IDXGIDeviceSubObject: eight-slot wrapper based on DxgiObject; Impl is non-final for subclassing.
 */
public interface DxgiDeviceSubObject extends DxgiObject {

    /**
     * One address field named vtable pointing at 8 address slots, so the vtable spans 8 × 8 = 64
     * bytes and slot n sits at byte n × 8.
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
     * Must follow vtableLayout, since fields initialize in textual order and initialize reads
     * vtableLayout.
     */
    boolean initialized = initialize();

    class Impl extends DxgiObjectImpl implements DxgiDeviceSubObject {

        static {
            // The path is vtable field, then dereference, then slot index, so the handle takes a
            // segment, a base offset and a slot number as coordinates.
            DxgiDeviceSubObject.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        /**
         * Protected, so only subclasses and classes in this package can create instances directly.
         */
        protected Impl(MemorySegment comObject) {
            super(comObject);
        }
    }
}
