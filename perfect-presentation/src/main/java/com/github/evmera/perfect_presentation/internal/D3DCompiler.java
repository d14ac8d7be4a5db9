/*
 * Binds D3DCompile from D3DCOMPILER_47.dll so shader source held in native memory can be compiled
 * from Java. The library is opened on class initialization for the life of the process, and
 * CompileLink links the downcall on first use. compile forwards its eleven arguments in order and
 * returns the native HRESULT. The compiled code and any error text come back through the ppCode
 * and ppErrorMsgs out-pointers as blob objects.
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
import static java.lang.foreign.ValueLayout.JAVA_LONG;

public final class D3DCompiler {

    private static final SymbolLookup d3dCompilerLookup = SymbolLookup.libraryLookup("D3DCOMPILER_47.dll", Arena.global());
    private static final Linker linker = Linker.nativeLinker();
    private static final AddressLayout pointerLayout = ADDRESS.withTargetLayout(ADDRESS);
    private static final AddressLayout bytesLayout = ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));
    /**
     * 16 bytes with 8-byte alignment matches one macro entry of two pointers on a 64-bit target;
     * the target layout does not change what is passed.
     */
    private static final AddressLayout shaderMacroLayout = ADDRESS.withTargetLayout(MemoryLayout
            .sequenceLayout(16, JAVA_BYTE)
            .withByteAlignment(8));

    private static final class CompileLink {
        /**
         * Argument order follows D3DCompile: source pointer and its byte length, source name,
         * macro array, include handler, entry point, target profile, two flag words and two
         * out-pointers.
         */
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(
                JAVA_INT,
                ADDRESS,
                JAVA_LONG,
                bytesLayout,
                shaderMacroLayout,
                pointerLayout,
                bytesLayout,
                bytesLayout,
                JAVA_INT,
                JAVA_INT,
                pointerLayout,
                pointerLayout
        );

        private static final MethodHandle handle = linker.downcallHandle(
                d3dCompilerLookup.findOrThrow("D3DCompile"),
                descriptor
        );

    }

    /**
     * SrcDataSize is the number of bytes read from pSrcData; pEntrypoint and pTarget are C
     * strings. A negative result means failure, and ppErrorMsgs may then receive the compiler's
     * messages.
     */
    public static int compile(MemorySegment pSrcData, long SrcDataSize, MemorySegment pSourceName, MemorySegment pDefines, MemorySegment pInclude, MemorySegment pEntrypoint, MemorySegment pTarget, int Flags1, int Flags2, MemorySegment ppCode, MemorySegment ppErrorMsgs) {
        try {
            return (int) CompileLink.handle.invokeExact(
                    pSrcData,
                    SrcDataSize,
                    pSourceName,
                    pDefines,
                    pInclude,
                    pEntrypoint,
                    pTarget,
                    Flags1,
                    Flags2,
                    ppCode,
                    ppErrorMsgs
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

}
