/*
 * Wraps a native COM blob object so Java code can read its buffer address and length. wrap narrows
 * the raw object pointer to the 8 bytes holding its vtable pointer. BlobImpl reads function
 * pointers out of that table through a VarHandle built from vtableLayout and calls them through
 * the downcall handles in AddressReturnLink and LongReturnLink, passing the object itself as the
 * only argument. A failure in the handle invocation surfaces as a RuntimeException.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * ID3DBlob: getBufferPointer and getBufferSize call GetBufferPointer and GetBufferSize.
 */
public interface Blob extends ComInterface {

    // Builds layouts eagerly; the results are discarded
    private static boolean initLayouts(){
        ADDRESS.withTargetLayout(ADDRESS);
        ADDRESS.withTargetLayout(MemoryLayout
                .sequenceLayout(16, JAVA_BYTE)
                .withByteAlignment(4));
        return true;
    }

    MemorySegment getBufferPointer();

    long getBufferSize();

    /**
     * The object begins with one pointer to a table of five function pointers. Slots 0 to 2 are
     * the IUnknown entries; slots 3 and 4 are called by getBufferPointer and getBufferSize.
     */
    StructLayout vtableLayout = MemoryLayout.structLayout(
            ADDRESS
                    .withTargetLayout(MemoryLayout.sequenceLayout(5, ADDRESS))
                    .withName("vtable")
    );

    AddressLayout vtablePointerLayout = ADDRESS.withTargetLayout(vtableLayout);

    /**
     * Interface fields are static, so this initializer runs initLayouts once when Blob is
     * initialized; the stored value is always true.
     */
    boolean layoutsInitialized = initLayouts();

    static BlobImpl wrap(MemorySegment comObject) {
        // Only the first 8 bytes, where the vtable pointer sits, are made readable; the table
        // itself is reached through the pointer's own target layout, not through this segment's
        // size.
        return new BlobImpl(comObject.reinterpret(8));
    }

    final class BlobImpl extends ComInterface.ComObjectHandle implements Blob {
        /**
         * Coordinates are the object segment, a base offset and a slot index: the path reads the
         * pointer at the start of the object, views its target as five addresses and selects one,
         * so an index outside 0 to 4 fails the bounds check.
         */
        private static final VarHandle vtableHandle = Blob.vtableLayout.varHandle(
                MemoryLayout.PathElement.groupElement("vtable"),
                MemoryLayout.PathElement.dereferenceElement(),
                MemoryLayout.PathElement.sequenceElement()
        );

        private static MemorySegment getVtableEntry(MemorySegment comObject, long index){
            // With index 3, the entry is read 24 bytes past the start of the table.
            return (MemorySegment) vtableHandle.get(comObject, 0L, index);
        }

        protected BlobImpl(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public final MemorySegment getBufferPointer() {
            // The returned address has no target layout, so its segment has length zero and must
            // be reinterpreted to a size, such as getBufferSize's result, before reading.
            try {
                // vtable slot 3, after the three IUnknown entries
                return (MemorySegment) AddressReturnLink.handle.invokeExact(
                        getVtableEntry(comObject, 3),
                        comObject
                );
            } catch (Throwable ex) {
                // invokeExact declares Throwable, so native-call failures are rethrown unchecked
                // with the cause kept.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final long getBufferSize() {
            try {
                // The long cast and the two MemorySegment arguments must match the handle's type
                // exactly, or invokeExact throws WrongMethodTypeException.
                return (long) LongReturnLink.handle.invokeExact(
                        getVtableEntry(comObject, 4),
                        comObject
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    final class AddressReturnLink {
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                ADDRESS,
                vtablePointerLayout
        );

        /**
         * No symbol is bound, so the handle takes the target function pointer as an extra first
         * MemorySegment argument, followed by the object pointer.
         */
        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(
                descriptor
        );

    }

    final class LongReturnLink {
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                JAVA_LONG,
                vtablePointerLayout
        );

        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(
                descriptor
        );

    }

}
