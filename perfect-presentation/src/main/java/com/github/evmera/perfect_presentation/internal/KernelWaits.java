/*
 * Calls WaitForSingleObject from KERNEL32.dll, capturing GetLastError into the caller-supplied
 * segment that forms the first argument. The kernel32 lookup is opened at class initialization,
 * and the downcall is linked lazily in its holder class.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

public final class KernelWaits {

    private static final SymbolLookup kernel32Lookup = SymbolLookup.libraryLookup("KERNEL32.dll", Arena.global());
    private static final Linker linker = Linker.nativeLinker();
    private static final Linker.Option lastErrorOption = Linker.Option.captureCallState("GetLastError");

    private static final class WaitSingleObjectLink {
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS,
                JAVA_INT
        );

        private static final MethodHandle handle = linker.downcallHandle(
                kernel32Lookup.findOrThrow("WaitForSingleObject"),
                descriptor,
                lastErrorOption
        );

    }

    /**
     * The int result is the wait status, which tells a signaled object apart from a timeout or a
     * failure; the captured error is only meaningful on failure.
     */
    public static int waitForSingleObject(MemorySegment lastErrorState, MemorySegment hHandle, int dwMilliseconds) {
        try {
            // dwMilliseconds is ignored; a fixed 1000 ms timeout is passed
            return (int) WaitSingleObjectLink.handle.invokeExact(
                    lastErrorState,
                    hHandle,
                    1000
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

}
