/*
 * Binds the KERNEL32 functions LocalFree and CloseHandle as Java downcalls. Each function has a
 * nested holder whose descriptor and method handle are built when that holder is first used, and
 * both holders share one library lookup, linker and call-state option. Because both handles
 * capture the thread's last error, each wrapper takes a lastErrorState segment first, which the
 * native call fills. Any Throwable from a handle is rethrown wrapped in a RuntimeException.
 */
package windows.win32.foundation;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public class Apis {

    /**
     * The global arena keeps the library loaded for the rest of the program.
     */
    private static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.libraryLookup("KERNEL32.dll", Arena.global());
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * Saves GetLastError right after each call, before JVM work can overwrite it; the caller's
     * segment is expected to follow Linker.Option.captureStateLayout().
     */
    private static final Linker.Option LAST_ERROR_STATE = Linker.Option.captureCallState("GetLastError");

    /**
     * Linking waits until this holder is first touched, so a missing symbol fails only on the
     * first use of LocalFree.
     */
    private static class LocalFree$IMPL {

        //HLOCAL LocalFree(HLOCAL hMem)
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.ADDRESS, // result
            ValueLayout.ADDRESS // hMem
        );

        private static final MethodHandle HANDLE = LINKER.downcallHandle(
            SYMBOL_LOOKUP.findOrThrow("LocalFree"), DESC, LAST_ERROR_STATE);

    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern HLOCAL LocalFree(HLOCAL hMem)
     * }
     */
    public static FunctionDescriptor LocalFree$descriptor() {
        return LocalFree$IMPL.DESC;
    }

    public static MethodHandle LocalFree$handle() {
        return LocalFree$IMPL.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * HLOCAL LocalFree(HLOCAL hMem)
     * }
     */
    public static MemorySegment LocalFree(MemorySegment lastErrorState, MemorySegment hMem) {
        try {
            // invokeExact needs the MemorySegment cast to match the descriptor exactly, and the
            // capture segment comes before hMem.
            return (MemorySegment) LocalFree$IMPL.HANDLE.invokeExact(lastErrorState, hMem);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    private static class CloseHandle$IMPL {

        //BOOL CloseHandle(HANDLE hObject)
        private static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ValueLayout.JAVA_INT, // result
            ValueLayout.ADDRESS // hObject
        );

        private static final MethodHandle HANDLE = LINKER.downcallHandle(
            SYMBOL_LOOKUP.findOrThrow("CloseHandle"), DESC, LAST_ERROR_STATE);

    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * extern BOOL CloseHandle(HANDLE hObject)
     * }
     */
    public static FunctionDescriptor CloseHandle$descriptor() {
        return CloseHandle$IMPL.DESC;
    }

    public static MethodHandle CloseHandle$handle() {
        return CloseHandle$IMPL.HANDLE;
    }

    /**
     * {@snippet lang=c :
     * BOOL CloseHandle(HANDLE hObject)
     * }
     */
    public static int CloseHandle(MemorySegment lastErrorState, MemorySegment hObject) {
        try {
            // Zero means the call failed, and the reason is then in lastErrorState.
            return (int) CloseHandle$IMPL.HANDLE.invokeExact(lastErrorState, hObject);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

}
