/*
 * Wraps LocalFree and CloseHandle from KERNEL32.dll for freeing local memory and closing handles
 * from Java. Both handles are linked with a call-state capture of GetLastError, which prepends a
 * MemorySegment parameter. Callers pass a segment sized by Linker.Option.captureStateLayout() and
 * read the error code from it after the call. Each holder class is initialized, and its handle
 * linked, only on first use.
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

public final class KernelHandles {
    
    private static final SymbolLookup kernel32Lookup = SymbolLookup.libraryLookup("KERNEL32.dll", Arena.global());
    private static final Linker linker = Linker.nativeLinker();
    /**
     * With this option the linker stores the thread's last error right after the native call,
     * before JVM activity could overwrite it.
     */
    private static final Linker.Option lastErrorOption = Linker.Option.captureCallState("GetLastError");

    private static final class LocalFreeLink {
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                ADDRESS,
                ADDRESS
        );

        private static final MethodHandle handle = linker.downcallHandle(
                kernel32Lookup.findOrThrow("LocalFree"),
                descriptor,
                lastErrorOption
        );

    }

    /**
     * LocalFree returns a null address on success and hands hMem back on failure, which is when
     * the captured error is meaningful.
     */
    public static MemorySegment localFree(MemorySegment lastErrorState, MemorySegment hMem) {
        try {
            return (MemorySegment) LocalFreeLink.handle.invokeExact(
                    lastErrorState,
                    hMem
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    private static final class CloseHandleLink {
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS
        );

        private static final MethodHandle handle = linker.downcallHandle(
                kernel32Lookup.findOrThrow("CloseHandle"),
                descriptor,
                lastErrorOption
        );

    }

    /**
     * CloseHandle returns nonzero on success and zero on failure; only in the zero case is the
     * captured last error meaningful.
     */
    public static int closeHandle(MemorySegment lastErrorState, MemorySegment hObject) {
        try {
            return (int) CloseHandleLink.handle.invokeExact(
                    lastErrorState,
                    hObject
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

}
