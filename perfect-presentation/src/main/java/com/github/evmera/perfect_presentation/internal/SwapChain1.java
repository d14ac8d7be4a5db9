/*
 * Extends the swap chain bindings with a 29-entry function table layout but adds no callable
 * methods of its own. Its Wrapper inherits every call from SwapChain.Wrapper, which still indexes
 * through the 18-entry layout. wrap turns a raw interface pointer into a wrapper. Static
 * initialization only builds layouts and a var handle and discards them.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * Bindings for the IDXGISwapChain1 COM interface.
 */
@SuppressWarnings("unused")
public interface SwapChain1 extends SwapChain {

    // Vtable layout information

    static StructLayout vtableLayout = MemoryLayout.structLayout(
            ValueLayout.ADDRESS
                    .withTargetLayout(
                            MemoryLayout.sequenceLayout(29, ValueLayout.ADDRESS)
                    )
                    .withName("vtable")
    );

    boolean layoutsChecked = checkLayouts();

    /**
     * Builds address layouts for the table and for structs of 16 to 72 bytes, then drops them. The
     * result is always true.
     */
    private static boolean checkLayouts() {

        ValueLayout.ADDRESS.withTargetLayout(vtableLayout);

        ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4));

        ValueLayout.ADDRESS.withTargetLayout(
                MemoryLayout.sequenceLayout(20, ValueLayout.JAVA_BYTE)
                        .withByteAlignment(4)); // DXGI_SWAP_CHAIN_FULLSCREEN_DESC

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

    class Wrapper extends SwapChain.Wrapper implements SwapChain1 {
        static {
            // The var handle is discarded, so this only makes an invalid path fail when the class
            // initializes.
            SwapChain1.vtableLayout.varHandle(MemoryLayout.PathElement.groupElement("vtable"), MemoryLayout.PathElement.dereferenceElement(), MemoryLayout.PathElement.sequenceElement());
        }
        protected Wrapper(MemorySegment comObject) {
            super(comObject);
        }

    }

    /**
     * new Wrapper here is SwapChain1.Wrapper, which hides SwapChain.Wrapper. The wrapper only
     * stores the pointer and does not change the COM reference count, so the caller decides when
     * release is called. reinterpret is a restricted method and is subject to the JVM's native
     * access settings.
     */
    static SwapChain1 wrap(MemorySegment comObject) {
        /* size the segment to the 8-byte vtable pointer
        so the vtable can be read through the layout var handle
         */
        return new Wrapper(comObject.reinterpret(8));
    }

}
