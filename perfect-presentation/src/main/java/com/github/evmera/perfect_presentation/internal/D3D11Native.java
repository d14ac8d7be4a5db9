/*
 * Exposes the D3D11CreateDevice export of d3d11.dll as a static Java method. The library is looked
 * up when the class is initialized and stays loaded for the process through the global arena. The
 * downcall handle lives in a holder class and is linked only on the first call to createDevice.
 * Arguments pass straight through, the native status code comes back unchanged, and handle
 * failures become RuntimeException.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;

public final class D3D11Native {

    /**
     * If the library cannot be found, class initialization fails and the class stays unusable
     * afterwards.
     */
    private static final SymbolLookup d3d11Lookup = SymbolLookup.libraryLookup("d3d11.dll", Arena.global());
    private static final Linker linker = Linker.nativeLinker();
    private static final AddressLayout pointerLayout = ADDRESS.withTargetLayout(ADDRESS);
    /**
     * The huge sequence only describes the pointee; for a downcall argument just the address is
     * passed, so no length is checked.
     */
    private static final AddressLayout bytesLayout = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));

    private static final class CreateDeviceLink {
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                JAVA_INT,
                pointerLayout,
                JAVA_INT,
                ADDRESS,
                JAVA_INT,
                bytesLayout,
                JAVA_INT,
                JAVA_INT,
                pointerLayout,
                bytesLayout,
                pointerLayout
        );

        private static final MethodHandle handle = linker.downcallHandle(
                d3d11Lookup.findOrThrow("D3D11CreateDevice"),
                descriptor
        );

    }

    /**
     * Out-pointers must be caller-owned memory that stays alive for the call; the int result is
     * D3D11CreateDevice's HRESULT, where a negative value means failure.
     */
    public static int createDevice(MemorySegment pAdapter, int DriverType, MemorySegment Software, int Flags, MemorySegment pFeatureLevels, int FeatureLevels, int SDKVersion, MemorySegment ppDevice, MemorySegment pFeatureLevel, MemorySegment ppImmediateContext) {
        try {
            return (int) CreateDeviceLink.handle.invokeExact(
                    pAdapter,
                    DriverType,
                    Software,
                    Flags,
                    pFeatureLevels,
                    FeatureLevels,
                    SDKVersion,
                    ppDevice,
                    pFeatureLevel,
                    ppImmediateContext
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

}
