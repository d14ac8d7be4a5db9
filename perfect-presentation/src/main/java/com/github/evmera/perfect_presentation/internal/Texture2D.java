/*
 * Wraps a COM 2D texture object and calls its descriptor query through the object's own function
 * table, and also supplies the interface identifier as a shared 16-byte segment. getDesc reads a
 * function address out of the vtable with the var handle in Impl, then passes that address, the
 * object pointer and the caller's buffer to a downcall handle that has no fixed target. The
 * downcall handle and the identifier sit in nested holder classes, so each is created only on
 * first use.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;

import static java.lang.foreign.MemoryLayout.PathElement.dereferenceElement;
import static java.lang.foreign.MemoryLayout.PathElement.groupElement;
import static java.lang.foreign.MemoryLayout.PathElement.sequenceElement;
import static java.lang.foreign.MemoryLayout.structLayout;
import static java.lang.foreign.ValueLayout.ADDRESS;

/**
 * ID3D11Texture2D: eleven-slot interface whose extra slot, index 10 (GetDesc), is called by
 * getDesc.
 */
public interface Texture2D extends Resource {

    StructLayout vtableLayout = structLayout(
            ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(11, ADDRESS)).withName("vtable")
    );
    /**
     * Pointer to the object itself, whose target is the struct holding the vtable pointer; it
     * types the first native argument.
     */
    AddressLayout vtableLayoutPtr = ADDRESS.withTargetLayout(vtableLayout);

    /**
     * The returned layout types pDesc as a pointer to a 4-aligned 44-byte region.
     */
    private static AddressLayout createDescPointerLayout() {
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(44, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    }

    AddressLayout descPointerLayout = createDescPointerLayout();

    /**
     * Every call returns the same segment, so a write into it changes the identifier for every
     * caller; the first call initializes GuidHolder.
     */
    static MemorySegment iid() {
        return GuidHolder.guid;
    }

    static Texture2D wrap(MemorySegment comObject) {
        // The 8-byte view covers just the vtable pointer that vtableHandle dereferences at offset
        // 0.
        return new Impl(comObject.reinterpret(8L));
    }


    final class Impl extends Resource.Impl implements Texture2D {

        /**
         * Coordinates are segment, base offset and slot; slot 10 dereferences the pointer at
         * offset 0, then loads the address 10 × 8 = 80 bytes into the 11-slot vtable.
         */
        private static final VarHandle vtableHandle = Texture2D.vtableLayout.varHandle(groupElement("vtable"), dereferenceElement(), sequenceElement());

        protected Impl(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public final void getDesc(MemorySegment pDesc) {
            // invokeExact requires exact call-site types: the cast fixes the slot read to
            // MemorySegment, and using the call as a statement matches the void return.
            try {
                // vtable slot 10
                DowncallHolder.handle.invokeExact(
                        (MemorySegment) vtableHandle.get(comObject, 0L, 10L),
                        comObject,
                        pDesc
                );
            } catch (Throwable e) {
                // Every Throwable, including a failed first initialization of DowncallHolder
                // inside this try, becomes an unchecked exception.
                throw new RuntimeException(e);
            }
        }

    }

    void getDesc(MemorySegment pDesc);

    final class DowncallHolder {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                vtableLayoutPtr,
                descPointerLayout
        );

        /**
         * Linked without a target address, so the handle takes the function pointer as an extra
         * leading MemorySegment before the object and pDesc.
         */
        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);
    }

    final class GuidHolder {

        /**
         * An automatic arena frees memory once the segment is unreachable; the static guid field
         * keeps it reachable while GuidHolder is loaded.
         */
        private static final Arena arena = Arena.ofAuto();
        private static final MemorySegment guid;

        static {
            // Allocated as 16 bytes at 8-byte alignment, so both JAVA_LONG writes, at offsets 0
            // and 8, are aligned as JAVA_LONG requires; the longs are stored in native byte order.
            MemorySegment segment = arena.allocate(16, 8);
            segment.set(ValueLayout.JAVA_LONG, 0, 5659285340433001202L);
            segment.set(ValueLayout.JAVA_LONG, 8, -7183290653541354342L);
            guid = segment;
        }
    }

}
