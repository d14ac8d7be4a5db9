/*
 * Calls the first and third entries of a native COM object's function table through Java's foreign
 * function API. A ComObjectHandle keeps the object's address. Each call reads the object's first
 * pointer-sized field to reach the table, picks an entry by index, and passes that function
 * address plus the object to a downcall handle built without a fixed symbol. The handles live in
 * holder classes, so each is linked the first time its method runs.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;

/**
 * Base COM interface (IUnknown): QueryInterface and Release through the object's vtable.
 */
public interface ComInterface {
    // Vtable layout information

    StructLayout vtableLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS
                    .withTargetLayout(
                            MemoryLayout.sequenceLayout(3, ValueLayout.ADDRESS)
                    )
                    .withName("vtable")
    );

    /* Layouts shared by the downcall descriptors below */
    AddressLayout pointerToVtable = ValueLayout.ADDRESS.withTargetLayout(vtableLayout);

    AddressLayout pointerToPointer = pointerToPointerLayout();

    /**
     * The target layout sizes the pointed-to value as one address, which describes an
     * out-parameter slot that receives an interface pointer.
     */
    private static AddressLayout pointerToPointerLayout() {
        return ValueLayout.ADDRESS
                .withTargetLayout(
                        ValueLayout.ADDRESS
                );
    }

    /**
     * Describes a pointer to a 16-byte GUID with 4-byte alignment.
     */
    AddressLayout guidPointer = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
                    .withByteAlignment(4)
    );

    final class QueryInterfaceBinding {
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, // HRESULT,
                        pointerToVtable, // this
                        guidPointer, // address of GUID
                        pointerToPointer);

        /**
         * The handle is linked with no symbol, so invokeExact takes the function address as an
         * extra first argument before the three described ones.
         */
        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);
    }

    /**
     * Calls QueryInterface (vtable slot 0).
     */
    int queryInterface(MemorySegment riid, MemorySegment ppvObject);
    final class ReleaseBinding {
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, // ULONG
                        pointerToVtable // this
                );

        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);
    }

    /**
     * Calls Release (vtable slot 2).
     */
    int release();

    class ComObjectHandle implements ComInterface {

        public final MemorySegment comObject;
        /**
         * The coordinates are the object segment, a base offset and a table index. With 8-byte
         * addresses, index 2 reads the table at byte 16. Any index of 3 or more is out of bounds
         * for the three-entry target layout and throws.
         */
        private static final VarHandle vtableHandle = vtableLayout.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());

        private static MemorySegment getFunctionPointer(MemorySegment comObject, long index) {
            return (MemorySegment) vtableHandle.get(comObject, 0L, index);
        }
        /**
         * comObject must span at least one address, because every call reads the table pointer at
         * offset 0.
         */
        protected ComObjectHandle(MemorySegment comObject) {
            this.comObject = comObject;
        }

        public final int queryInterface(MemorySegment riid, MemorySegment ppvObject) {
            try {
            return (int) (QueryInterfaceBinding.handle.invokeExact(
                        getFunctionPointer(comObject, 0),
                        comObject,
                        riid,
                        ppvObject));} catch (Throwable ex) {
                // Errors from linking or the native call arrive as Throwable and are rethrown
                // unchecked. A failing HRESULT is not an exception and is returned as is.
                throw new RuntimeException(ex);
            }
        }

        public final int release() {
            try {
                return (int) (ReleaseBinding.handle.invokeExact(
                        getFunctionPointer(comObject, 2),
                        comObject));
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

    }
}
