package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * Extends Base with its own 7-entry vtable layout; no methods are declared.
 */
public interface BaseExtensionA extends Base {

    StructLayout vtableLayout = MemoryLayout.structLayout(ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS))
            .withName("vtable")
    );
    boolean layoutsChecked = checkLayouts();

    /**
     * Creates throwaway layouts at interface initialisation and always returns true.
     */
    private static boolean checkLayouts() {
        ValueLayout.ADDRESS.withTargetLayout(vtableLayout);
        var pointerLayout = ValueLayout.ADDRESS;
        pointerLayout.withTargetLayout(pointerLayout);
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * Limits the segment to the 8-byte vtable pointer before wrapping it.
     */
    static BaseExtensionA wrap(MemorySegment comObject) {
        return new BaseExtensionAImpl(comObject.reinterpret(8L));
    }

    final class BaseExtensionAImpl extends Base.BaseImpl implements BaseExtensionA {

        static {
            BaseExtensionA.vtableLayout
                    .varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                            MemoryLayout.PathElement.dereferenceElement(),
                            MemoryLayout.PathElement.sequenceElement());
        }

        protected BaseExtensionAImpl(MemorySegment comObject) {
            super(comObject);
        }

    }

}
