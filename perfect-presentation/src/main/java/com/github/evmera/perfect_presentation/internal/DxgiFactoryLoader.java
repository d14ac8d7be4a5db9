/*
 * Binds CreateDXGIFactory1 from dxgi.dll and exposes it as createFactory, which passes an
 * interface identifier and an out-pointer slot and returns the native int status unchanged. The
 * library lookup uses the global arena, so the library stays loaded for the life of the JVM, while
 * the downcall handle sits in a nested holder class and is linked on the first call.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;

public final class DxgiFactoryLoader {

    /**
     * Loaded when DxgiFactoryLoader initializes; a missing library fails that initialization,
     * outside createFactory's try block.
     */
    private static final SymbolLookup dxgiLookup = SymbolLookup.libraryLookup("dxgi.dll", Arena.global());
    private static final Linker linker = Linker.nativeLinker();

    /**
     * Type of ppFactory: a pointer to a slot that itself holds an address, which the native call
     * fills.
     */
    private static final AddressLayout pointerToPointer = ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);

    /**
     * Type of riid: a 4-aligned 16-byte identifier.
     */
    private static final AddressLayout guidPointer = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(16, JAVA_BYTE).withByteAlignment(4)
    );

    private static final class FactoryHandles {
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                JAVA_INT,
                guidPointer,
                pointerToPointer
        );
        /**
         * findOrThrow throws if the symbol is absent; because FactoryHandles first initializes
         * inside createFactory's try, that failure reaches the caller as a RuntimeException.
         */
        private static final MethodHandle handle = linker.downcallHandle(
                dxgiLookup.findOrThrow("CreateDXGIFactory1"),
                descriptor
        );
    }

    public static int createFactory(MemorySegment riid, MemorySegment ppFactory) {
        try {
            // invokeExact needs the call-site type to match exactly, hence the (int) cast and two
            // MemorySegment arguments; the returned status is passed through without any check.
            return (int) FactoryHandles.handle.invokeExact(
                    riid,
                    ppFactory
            );
        } catch (Throwable e) {
            // Wraps every Throwable, including a failure while linking, in an unchecked exception.
            throw new RuntimeException(e);
        }
    }

}
