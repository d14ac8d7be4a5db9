/*
 * Binds GetModuleHandleW from KERNEL32.dll and exposes it as a static method that returns the
 * module handle as a raw address. The handle is linked on the first call through a holder class.
 * Each call stores the thread's last-error value in a segment the caller supplies.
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

public final class ModuleHandles {
    private static final SymbolLookup kernel32Lookup = SymbolLookup.libraryLookup("KERNEL32.dll", Arena.global());
    private static final Linker linker = Linker.nativeLinker();
    private static final Linker.Option lastErrorOption = Linker.Option.captureCallState("GetLastError");
    private static final AddressLayout unboundedBytePointer = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
    );

    private static final class GetModuleHandleBinding {

        /**
         * The HMODULE return layout has no target, so the returned segment has length zero and
         * only its address is usable.
         */
        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.ADDRESS, // HMODULE
                        unboundedBytePointer // LPCWSTR lpModuleName
                );

        private static final MethodHandle handle = linker.downcallHandle(
                kernel32Lookup.findOrThrow("GetModuleHandleW"),
                descriptor,
                lastErrorOption);
    }

    /**
     * Calls GetModuleHandleW, capturing the last error into lastErrorState.
     */
    public static MemorySegment getModuleHandle(MemorySegment lastErrorState, MemorySegment lpModuleName) {
        // A NULL result means failure, and the error code is then read from lastErrorState, which
        // must fit Linker.Option.captureStateLayout().
        try {
            return (MemorySegment) (GetModuleHandleBinding.handle.invokeExact(lastErrorState, lpModuleName));
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
