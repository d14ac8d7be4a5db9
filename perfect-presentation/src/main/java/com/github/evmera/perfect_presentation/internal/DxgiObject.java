/*
 * Declares a seven-entry function table layout for a COM interface derived from ComInterface, plus
 * a handle class that inherits queryInterface and release unchanged. Static initialization only
 * builds layouts and a var handle and then discards them, so its only effect is that an invalid
 * layout argument would throw there.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * IDXGIObject: COM interface whose vtable holds seven function pointers.
 */
public interface DxgiObject extends ComInterface {

    static StructLayout vtableLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS
                    .withTargetLayout(
                            MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS)
                    )
                    .withName("vtable")
    );

    /* Builds the related layouts once, when the interface is initialized */
    boolean layoutsChecked = checkLayouts();

    /**
     * Each expression creates an address layout and drops it, and the method always returns true.
     */
    private static boolean checkLayouts() {

        ValueLayout.ADDRESS.withTargetLayout(vtableLayout);

        ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
        );

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4));


        return true;
    }


    class DxgiObjectImpl extends ComInterface.ComObjectHandle implements DxgiObject {

        static {
            // The var handle is discarded, and calls still index through ComInterface's
            // three-entry layout.
            DxgiObject.vtableLayout.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
        }

        protected DxgiObjectImpl(MemorySegment comObject) {
            super(comObject);
        }

    }
}
