/*
 * Models a COM object as a struct whose only field points to a table of ten pointers. The field
 * initialized takes its value from initialize when the interface is initialized, and that method
 * builds several address layouts. Impl's static block builds a var handle from the object through
 * that pointer to one table slot by index. Impl only hands the object pointer to its parent class.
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
 * ID3D11Resource: COM interface wrapper with a ten-slot vtable; Texture2D extends it, so Impl stays
 * non-final.
 */
public interface Resource extends DeviceChild {

    /**
     * With ten addresses as the target layout, the dereferenced table is 80 bytes on a 64-bit
     * platform, so slot indexes 0 to 9 are in bounds.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(10, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    boolean initialized = initialize();

    class Impl extends DeviceChild.DeviceChildImpl implements Resource {

        static {
            Resource.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        protected Impl(MemorySegment comObject) {
            super(comObject);
        }
    }
}
