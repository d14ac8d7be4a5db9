package windows.win32.system.threading;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * {@snippet lang=c :
 * DWORD WaitForSingleObject(
 *     [in] HANDLE hHandle,
 *     [in] DWORD  dwMilliseconds
 * );
 * }
 */
public class Apis {

    /**
     * The library stays loaded for the life of the JVM because of the global arena.
     */
    private static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.libraryLookup("KERNEL32.dll", Arena.global());
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * Capturing "GetLastError" makes every call through this handle take a leading MemorySegment
     * that receives the call state, ahead of the C arguments.
     */
    private static final Linker.Option LAST_ERROR_STATE = Linker.Option.captureCallState("GetLastError");

    /**
     * Nested holder class: the library lookup and downcall linking run only on first use of
     * WaitForSingleObject, not when Apis loads.
     */
    private static class WaitForSingleObject$IMPL {
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS, ValueLayout.JAVA_INT
        );

        private static final MethodHandle HANDLE = LINKER.downcallHandle(
            SYMBOL_LOOKUP.findOrThrow("WaitForSingleObject"),
            DESC,
            LAST_ERROR_STATE  // capture the GetLastError() state of the call
        );
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * DWORD WaitForSingleObject(HANDLE hHandle, DWORD dwMilliseconds)
     * }
     */
    public static FunctionDescriptor WaitForSingleObject$descriptor() {
        return WaitForSingleObject$IMPL.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * DWORD WaitForSingleObject(HANDLE hHandle, DWORD dwMilliseconds)
     * }
     */
    public static MethodHandle WaitForSingleObject$handle() {
        return WaitForSingleObject$IMPL.HANDLE;
    }

    /**
     * Captured call state (receives the GetLastError() value): {@code lastErrorState}
     * Synchronization object: {@code hHandle}
     * Time-out interval (in milliseconds): {@code dwMilliseconds}
     *
     * {@snippet lang=c :
     * DWORD WaitForSingleObject(
     *     [in] HANDLE hHandle,
     *     [in] DWORD  dwMilliseconds
     * )
     * }
     */
    public static int WaitForSingleObject(MemorySegment lastErrorState, MemorySegment hHandle, int dwMilliseconds) {
        try {
            // invokeExact needs the exact type (MemorySegment, MemorySegment, int)int, so the cast
            // to int is required; DWORD values above 0x7FFFFFFF come back negative.
            return (int) WaitForSingleObject$IMPL.HANDLE.invokeExact(lastErrorState, hHandle, dwMilliseconds);
        } catch (Throwable ex$) {
            // Any failure of the invocation, checked or not, surfaces as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(ex$);
        }
    }
}
