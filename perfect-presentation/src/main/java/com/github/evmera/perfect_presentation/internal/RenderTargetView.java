/*
 * Wraps a COM view object whose vtable is read as nine pointer slots, one more than the eight-slot
 * View base it extends. wrap narrows the given segment to its vtable pointer and creates Impl,
 * which builds a var handle over the nine-slot layout when it initializes and passes the segment
 * on to View.Impl.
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
 * ID3D11RenderTargetView: COM interface wrapper whose vtable is viewed as nine pointer slots;
 * instances share the base interface's lifetime handling.
 */
public interface RenderTargetView extends View {

    /**
     * Nine address slots, 9 × 8 = 72 bytes; slot 8 at byte 64 is the one beyond View's eight.
     */
    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(9, ADDRESS)).withName("vtable")
    );

    private static boolean initialize() {
        ADDRESS.withTargetLayout(vtableLayout);
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        // A target of 20 bytes at 4-byte alignment, besides the shapes the other wrappers also
        // build.
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(20, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * Needs vtableLayout assigned first, which textual field order guarantees.
     */
    boolean initialized = initialize();

    static RenderTargetView wrap(MemorySegment comObject) {
        // The object pointer is read as an 8-byte segment, exactly the one vtable pointer in
        // vtableLayout.
        return new Impl(comObject.reinterpret(8L));
    }

    final class Impl extends View.Impl implements RenderTargetView {

        static {
            // Qualified with RenderTargetView so the nine-slot layout is used, not View's
            // eight-slot one.
            RenderTargetView.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());
        }

        /**
         * Protected, yet Impl is final, so instances come from wrap or from classes in this
         * package.
         */
        protected Impl(MemorySegment comObject) {
            super(comObject);
        }
    }
}
