/*
 * Calls three swap chain methods, at function table indexes 8, 9 and 13, on a native COM object.
 * The downcall handles take the function address as their first argument. Wrapper reads that
 * address from the object's table using an 18-entry layout, then invokes the matching holder's
 * handle with the object and the arguments. Each holder class links its handle on first use. Any
 * Throwable from linking or the call is rethrown as a RuntimeException.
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
 * Bindings for the IDXGISwapChain COM interface.
 */
public interface SwapChain extends DxgiDeviceSubObject {

    // Vtable layout information

    static StructLayout vtableLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS
                    .withTargetLayout(
                            MemoryLayout.sequenceLayout(18, ValueLayout.ADDRESS)
                    )
                    .withName("vtable")
    );


    /* Layouts shared by the downcall descriptors below */
    static AddressLayout pointerToVtable = ValueLayout.ADDRESS.withTargetLayout(vtableLayout);
    static AddressLayout pointerToPointer = pointerToPointerLayout();
    static AddressLayout guidPointer = guidPointerLayout();
    boolean layoutsChecked = checkLayouts();

    private static AddressLayout pointerToPointerLayout() {
        return ValueLayout.ADDRESS
                .withTargetLayout(
                        ValueLayout.ADDRESS
                );
    }

    /**
     * The first target is replaced by the second, so the result points to a 16-byte GUID aligned
     * to 4, the same as ComInterface.guidPointer.
     */
    private static AddressLayout guidPointerLayout() {
        return ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
        ).withTargetLayout(
                MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)
        );
    }

    /**
     * Only builds pointer layouts for structs of 28, 32 and 72 bytes and discards them. It always
     * returns true, so an invalid size or alignment would throw during interface initialization.
     */
    private static boolean checkLayouts() {

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(28, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)); // DXGI_MODE_DESC

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(8)); // DXGI_FRAME_STATISTICS

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(72, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(8)); // DXGI_SWAP_CHAIN_DESC


        return true;
    }

    /**
     * Each method returns the native HRESULT as an int. A value below zero signals failure and is
     * not turned into an exception.
     */
    int present(int SyncInterval, int Flags);

    int getBuffer(int Buffer, MemorySegment riid, MemorySegment ppSurface);

    int resizeBuffers(int BufferCount, int Width, int Height, int NewFormat, int SwapChainFlags);

    /**
     * The int result and the two int parameters must match the values present passes to
     * invokeExact exactly.
     */
    @SuppressWarnings("unused")
    final class PresentBinding {
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, // HRESULT,
                        SwapChain.pointerToVtable, // this
                        ValueLayout.JAVA_INT, // SyncInterval
                        ValueLayout.JAVA_INT  // Flags
                );

        /**
         * Linked without a symbol, so the handle's first parameter is the function address read
         * from the table.
         */
        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);

    }

    @SuppressWarnings("unused")
    final class GetBufferBinding {
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, // HRESULT,
                        pointerToVtable, // this
                        ValueLayout.JAVA_INT, // Buffer,
                        guidPointer, // address of GUID
                        pointerToPointer
                );

        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);
    }

    /**
     * Five int parameters follow the object pointer, so resizeBuffers must pass exactly five ints
     * or invokeExact fails.
     */
    final class ResizeBuffersBinding {
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, // HRESULT
                     pointerToVtable, // this
                        ValueLayout.JAVA_INT, // BufferCount
                        ValueLayout.JAVA_INT, // Width
                        ValueLayout.JAVA_INT, // Height,
                        ValueLayout.JAVA_INT, // NewFormat
                        ValueLayout.JAVA_INT  // SwapChainFlags
                );

        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);
    }

    // Wrapper class
    class Wrapper extends DxgiDeviceSubObject.Impl implements SwapChain{

        /**
         * Hides ComObjectHandle's private handle. This one dereferences into an 18-entry table, so
         * indexes 0 to 17 are valid. With 8-byte addresses, index 13 is read at byte 104.
         */
        private static final VarHandle vtableHandle = SwapChain.vtableLayout.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());

        private static MemorySegment getFunctionPointer(MemorySegment comObject, long index) {
            return (MemorySegment) vtableHandle.get(comObject, 0L, index);
        }
        /**
         * comObject must span at least one address, since the table pointer is read at offset 0 on
         * each call.
         */
        protected Wrapper(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public final int present(int SyncInterval, int Flags) {
            try {
                // invokeExact needs the exact call type, so the int cast must
                // stay or the call fails with WrongMethodTypeException.
                return (int) (PresentBinding.handle.invokeExact(
                        getFunctionPointer(comObject, 8),
                        comObject,
                        SyncInterval,
                        Flags));
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Always requests buffer 0.
         */
        @Override
        public final int getBuffer(int Buffer, MemorySegment riid, MemorySegment ppSurface) {
            try {
                // riid must point to a 16-byte GUID, and ppSurface to one address slot that
                // receives the buffer's interface pointer.
                return (int) (GetBufferBinding.handle.invokeExact(
                        getFunctionPointer(comObject, 9),
                        comObject,
                        0,
                        riid,
                        ppSurface)
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Keeps buffer count and format, and always passes the same swap chain flags.
         */
        @Override
        public final int resizeBuffers(int BufferCount, int Width, int Height, int NewFormat, int SwapChainFlags) {
            try {
                // Only Width and Height from the caller reach the native call, and a failing
                // HRESULT is returned, not thrown.
                return (int) (ResizeBuffersBinding.handle.invokeExact(
                        getFunctionPointer(comObject, 13),
                        comObject,
                        0,
                        Width,
                        Height,
                        0,
                        0x840 // DXGI_SWAP_CHAIN_FLAG_ALLOW_TEARING | DXGI_SWAP_CHAIN_FLAG_FRAME_LATENCY_WAITABLE_OBJECT

                ));
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

    }
}
