/*
 * Gives a native rasterizer-state COM object a Java wrapper. Initializing the interface builds its
 * layouts, including an 8-entry vtable and a pointer to 40 bytes, and loading the implementation
 * checks its vtable path. wrap sizes the incoming segment so the vtable pointer can be read.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * ID3D11RasterizerState. Extends DeviceChild with an 8-entry vtable layout and declares no methods
 * of its own.
 */
public interface RasterizerState extends DeviceChild {

    StructLayout vtableLayout = MemoryLayout.structLayout(ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.ADDRESS))
            .withName("vtable")
    );
    boolean layoutsChecked = checkLayouts();

    /**
     * Returns a constant true. If any of these layouts, including the 40-byte pointer at 4-byte
     * alignment, were rejected, interface initialization would fail.
     */
    private static boolean checkLayouts() {
        ValueLayout.ADDRESS.withTargetLayout(vtableLayout);
        ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(40, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * reinterpret(8L) sizes the segment for the vtable-pointer read; the result is typed as the
     * interface.
     */
    static RasterizerState wrap(MemorySegment comObject) {
        return new RasterizerStateImpl(comObject.reinterpret(8L));
    }

    final class RasterizerStateImpl extends DeviceChild.DeviceChildImpl implements RasterizerState {

        static {
            // Checks the path against this interface's 8-entry layout when the class initializes;
            // varHandle throws if the path does not fit.
            RasterizerState.vtableLayout
                    .varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                            MemoryLayout.PathElement.dereferenceElement(),
                            MemoryLayout.PathElement.sequenceElement());
        }

        protected RasterizerStateImpl(MemorySegment comObject) {
            super(comObject);
        }

    }

}
