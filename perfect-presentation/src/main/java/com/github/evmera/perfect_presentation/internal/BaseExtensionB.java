package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * Extends Base with an 8-entry vtable layout and declares no methods of its own.
 */
public interface BaseExtensionB extends Base {

    StructLayout vtableLayout = MemoryLayout.structLayout(ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.ADDRESS))
            .withName("vtable")
    );
    boolean layoutsChecked = checkLayouts();

    /**
     * Builds several address layouts and discards them, including a 40-byte one, then always
     * returns true.
     */
    private static boolean checkLayouts() {
        ValueLayout.ADDRESS.withTargetLayout(vtableLayout);
        var pointerLayout = ValueLayout.ADDRESS;
        pointerLayout.withTargetLayout(pointerLayout);
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(40, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * Narrows the segment to 8 bytes, the size of the vtable pointer field.
     */
    static BaseExtensionB wrap(MemorySegment comObject) {
        return new BaseExtensionBImpl(comObject.reinterpret(8L));
    }

    final class BaseExtensionBImpl extends Base.BaseImpl implements BaseExtensionB {

        static {
            BaseExtensionB.vtableLayout
                    .varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                            MemoryLayout.PathElement.dereferenceElement(),
                            MemoryLayout.PathElement.sequenceElement());
        }

        protected BaseExtensionBImpl(MemorySegment comObject) {
            super(comObject);
        }

    }

}
