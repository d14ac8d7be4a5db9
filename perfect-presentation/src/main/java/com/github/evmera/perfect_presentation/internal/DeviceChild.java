/*
 * Base for the device-child wrappers: it fixes a 7-entry vtable layout and gives subclasses
 * DeviceChildImpl, which holds the object segment. Initializing the interface builds several
 * pointer layouts, and initializing DeviceChildImpl builds a vtable var handle. A malformed layout
 * or path therefore fails at load rather than at the first call.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * ID3D11DeviceChild: common parent of the D3D11 wrappers, with a 7-entry vtable layout.
 */
public interface DeviceChild extends ComInterface {

    StructLayout vtableLayout = MemoryLayout.structLayout(ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS))
            .withName("vtable")
    );
    boolean layoutsChecked = checkLayouts();

    /**
     * Runs once, through layoutsChecked, when the interface initializes; the result is constant
     * true.
     */
    private static boolean checkLayouts() {
        ValueLayout.ADDRESS.withTargetLayout(vtableLayout);
        ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    class DeviceChildImpl extends ComObjectHandle implements DeviceChild {

        static {
            // varHandle throws IllegalArgumentException if the path does not fit vtableLayout, so
            // the path is checked when DeviceChildImpl initializes, which happens before any
            // subclass initializes.
            DeviceChild.vtableLayout
                    .varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                            MemoryLayout.PathElement.dereferenceElement(),
                            MemoryLayout.PathElement.sequenceElement());
        }

        protected DeviceChildImpl(MemorySegment comObject) {
            super(comObject);
        }

    }

}
