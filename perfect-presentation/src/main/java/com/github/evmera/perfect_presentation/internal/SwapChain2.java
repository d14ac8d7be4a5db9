/*
 * Adds two calls from a 36-entry function table, at indexes 31 and 33, on top of the inherited
 * swap chain bindings, plus the interface's IID as a native segment. The Wrapper here reads those
 * two entries through its own var handle and inherits the rest, which keep indexing through
 * SwapChain's 18-entry layout. Each binding's handle is linked on first use, and the IID is
 * allocated only on the first iid() call. wrap turns a raw pointer into a Wrapper without touching
 * the reference count.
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

/**
 * Bindings for the IDXGISwapChain2 COM interface.
 */
@SuppressWarnings("unused")
public interface SwapChain2 extends SwapChain1 {

    // Vtable layout information

    static StructLayout vtableLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS
                    .withTargetLayout(
                            MemoryLayout.sequenceLayout(36, ValueLayout.ADDRESS)
                    )
                    .withName("vtable")
    );

    /**
     * Hides SwapChain.pointerToVtable. The two descriptors below use this 36-entry form.
     */
    static AddressLayout pointerToVtable = ValueLayout.ADDRESS.withTargetLayout(vtableLayout);

    boolean layoutsChecked = checkLayouts();

    /**
     * Builds layouts and drops them, so only invalid arguments would have an effect. It always
     * returns true.
     */
    private static boolean checkLayouts() {

        ValueLayout.ADDRESS
                .withTargetLayout(
                        ValueLayout.ADDRESS
                );

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
        ).withTargetLayout(
                MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)
        );

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(20, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)); // DXGI_SWAP_CHAIN_FULLSCREEN_DESC

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)); // DXGI_MATRIX_3X2_F

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(28, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)); // DXGI_MODE_DESC

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(8)); // DXGI_FRAME_STATISTICS

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(48, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)); // DXGI_SWAP_CHAIN_DESC1

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(72, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(8)); // DXGI_SWAP_CHAIN_DESC

        return true;
    }

    int setMaximumFrameLatency(int MaxLatency);

    MemorySegment getFrameLatencyWaitableObject();

    final class SetMaximumFrameLatencyBinding {
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, // HRESULT,
                        pointerToVtable, // this
                        ValueLayout.JAVA_INT // MaxLatency
                );

        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);
    }

    final class GetFrameLatencyWaitableObjectBinding {
        /**
         * The return layout has no target, so the waitable handle comes back as a zero-length
         * segment that holds only an address.
         */
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.ADDRESS,
                        pointerToVtable // this
                );

        private static final MethodHandle handle = Linker.nativeLinker().downcallHandle(descriptor);
    }

    final class Wrapper extends SwapChain1.Wrapper implements SwapChain2 {
        /**
         * Indexes 0 to 35 are valid here. With 8-byte addresses, index 31 is read at byte 248 and
         * index 33 at byte 264.
         */
        private static final VarHandle vtableHandle = SwapChain2.vtableLayout.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());

        private static MemorySegment getFunctionPointer(MemorySegment comObject, long index) {
            return (MemorySegment) vtableHandle.get(comObject, 0L, index);
        }
        protected Wrapper(MemorySegment comObject) {
            super(comObject);
        }

        @Override
        public int setMaximumFrameLatency(int MaxLatency) {
            try {
                // MaxLatency is forwarded unchanged, and the HRESULT is returned as an int rather
                // than checked.
                return (int) SetMaximumFrameLatencyBinding.handle.invokeExact(
                        getFunctionPointer(comObject, 31),
                        comObject,
                        MaxLatency
                       );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public MemorySegment getFrameLatencyWaitableObject() {
            try {
                // The cast to MemorySegment must match the descriptor's ADDRESS result, or
                // invokeExact fails.
                return (MemorySegment) GetFrameLatencyWaitableObjectBinding.handle.invokeExact(
                        getFunctionPointer(comObject, 33),
                        comObject
                );
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * new Wrapper here is SwapChain2.Wrapper. It does not call AddRef, so release stays with the
     * caller.
     */
    static SwapChain2 wrap(MemorySegment comObject) {
        /* size the segment to the 8-byte vtable pointer
        so the vtable can be read through the layout var handle
         */
        return new Wrapper(comObject.reinterpret(8));
    }

    /**
     * The interface IID as a 16-byte native segment.
     */
    static MemorySegment iid() {
        // Every call returns the same shared segment, so writing to it would change the IID seen
        // by all later calls.
        return IidHolder.iidSegment;
    }

    final class IidHolder {
        /**
         * An automatic arena frees memory once the segment is unreachable. The static field keeps
         * it reachable while this class is loaded.
         */
        private static final Arena arena = Arena.ofAuto();
        private static final MemorySegment iidSegment;

        static {
        long high = -1761547785179942477L;
        long low = 5279935786660014788L;

            // Allocates 16 bytes aligned to 8, which also meets the 4-byte alignment of the GUID
            // pointer layouts.
            MemorySegment segment = arena.allocate(16, 8);
        segment.set(ValueLayout.JAVA_LONG, 0, low);   // first 8 bytes of the IID
        // JAVA_LONG writes in native byte order, so the resulting byte sequence depends on the
        // platform's order.
        segment.set(ValueLayout.JAVA_LONG, 8, high);
        iidSegment = segment;
        }
    }
}
