/*
 * Wraps a COM object whose vtable is viewed as seven pointer slots, on top of the DeviceChild
 * wrapper. wrap narrows the given segment to the object's 8-byte vtable pointer and passes it to
 * Impl, whose static block builds a var handle over the path vtable, dereference, slot index.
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

public interface ComVtableSeven extends DeviceChild {

    /**
     * A single 8-byte address field named vtable; dereferencing it yields an array of 7 addresses,
     * so slot n lies n × 8 bytes into the vtable.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(7, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * Declared after vtableLayout because interface fields initialize in textual order and
     * initialize reads vtableLayout, which would still be null if this came first.
     */
    boolean initialized = initialize();

    static ComVtableSeven wrap(MemorySegment comObject) {
        // reinterpret(8L) sizes the segment to exactly the one vtable pointer the layout
        // describes, so the path can read it at offset 0.
        return new Impl(comObject.reinterpret(8L));
    }

    final class Impl extends DeviceChild.DeviceChildImpl implements ComVtableSeven {

        static {
            // Building the handle checks the path against the layout, so a bad path makes Impl's
            // class initialization fail.
            ComVtableSeven.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        protected Impl(MemorySegment comObject) {
            super(comObject);
        }
    }
}
