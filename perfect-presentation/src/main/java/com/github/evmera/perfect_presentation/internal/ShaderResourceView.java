/*
 * Wraps a COM shader-resource view whose vtable is read as nine pointer slots, built on the
 * eight-slot View base. wrap narrows the given segment to the vtable pointer and creates Impl,
 * which builds a var handle over this interface's own nine-slot layout when it initializes and
 * then passes the segment on to View.Impl.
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
 * ID3D11ShaderResourceView: COM interface wrapper with a nine-slot vtable, distinct from
 * RenderTargetView by its separate layout field.
 */
public interface ShaderResourceView extends View {

    /**
     * Nine address slots, 9 × 8 = 72 bytes, read through the pointer stored at offset 0 of the
     * object.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(9, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        // A target of 24 bytes at 4-byte alignment, in addition to the common shapes.
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * Sits after vtableLayout because initialize reads it, and fields initialize in source order.
     */
    boolean initialized = initialize();

    static ShaderResourceView wrap(MemorySegment comObject) {
        // Narrowing to 8 bytes matches the single vtable-pointer field of the layout.
        return new Impl(comObject.reinterpret(8L));
    }

    final class Impl extends View.Impl implements ShaderResourceView {

        static {
            // The qualifier picks the nine-slot layout over View's eight-slot one inherited
            // through View.Impl.
            ShaderResourceView.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        protected Impl(MemorySegment comObject) {
            // Protected on a final class, so outside wrap only code in this package can call it.
            super(comObject);
        }
    }
}
