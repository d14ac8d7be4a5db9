/*
 * Binds the Windows FormatMessageW function and exposes it as one static method. The library
 * lookup, linker and call-state option are shared fields. The method handle sits in a holder
 * class, so the symbol is looked up and linked on the first formatMessage call. Because the call
 * state is captured, every call takes a leading segment where the thread's last-error value is
 * stored after the call.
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

/**
 * Binding for FormatMessageW from KERNEL32.dll.
 */
public final class ErrorMessageFormatter {

    /**
     * Arena.global() keeps the library loaded for the life of the process. A load failure throws
     * while this class initializes.
     */
    private static final SymbolLookup kernel32Lookup = SymbolLookup.libraryLookup("KERNEL32.dll", Arena.global());

    private static final Linker linker = Linker.nativeLinker();

    private static final Linker.Option lastErrorOption = Linker.Option.captureCallState("GetLastError");

    private static final AddressLayout pointerToPointer = pointerToPointerLayout();

    /**
     * A target of Long.MAX_VALUE bytes leaves the length of the pointed-to text unbounded.
     */
    private static final AddressLayout unboundedBytePointer = ValueLayout.ADDRESS.withTargetLayout(
            MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE)
    );

    private static AddressLayout pointerToPointerLayout() {
        return ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    }

    private static final class FormatMessageBinding {

        private static final FunctionDescriptor descriptor =
                FunctionDescriptor.of(
                        ValueLayout.JAVA_INT, // DWORD
                        ValueLayout.JAVA_INT, // DWORD,
                        ValueLayout.ADDRESS, // LPCVOID
                        ValueLayout.JAVA_INT, // DWORD
                        ValueLayout.JAVA_INT, // DWORD
                        unboundedBytePointer, // LPWSTR
                        ValueLayout.JAVA_INT, // DWORD
                        pointerToPointer); // va_list

        /**
         * A missing export throws while this holder initializes, which happens on the first
         * formatMessage call. There it is caught and rethrown as a RuntimeException.
         */
        private static final MethodHandle handle = linker.downcallHandle(
                kernel32Lookup.findOrThrow("FormatMessageW"),
                descriptor,
                lastErrorOption);
    }

    /**
     * Calls FormatMessageW; dwLanguageId and nSize are always passed as 0.
     */
    public static int formatMessage(
            MemorySegment lastErrorState,
            int dwFlags,
            MemorySegment lpSource,
            int dwMessageId,
            int dwLanguageId,
            MemorySegment lpBuffer,
            int nSize,
            MemorySegment Arguments) {

        // lastErrorState must be at least as large as Linker.Option.captureStateLayout(). The
        // DWORD result comes back read as a signed int.
        try {
        return (int) (FormatMessageBinding.handle.invokeExact(
                lastErrorState,
                dwFlags,
                lpSource,
                dwMessageId,
                0,
                lpBuffer,
                0,
                Arguments));
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
