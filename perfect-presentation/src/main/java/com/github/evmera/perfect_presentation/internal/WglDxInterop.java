/*
 * Binds the six WGL_NV_DX_interop entry points as Java method handles, each public method calling
 * one of them. opengl32.dll is looked up once, and every entry point's address comes from
 * wglGetProcAddress through link. A lookup failure inside a holder surfaces from its class
 * initialization. Each public method invokes its handle with exactly the descriptor's types and
 * wraps any Throwable in a RuntimeException.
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

/**
 * Bindings to WGL_NV_DX_interop. wglGetProcAddress from opengl32.dll resolves each function, which needs the GL
 * context current, so each is resolved in its own holder, on its first call.
 */
public final class WglDxInterop {

    /**
     * The global arena is never closed, so the library stays loaded for the life of the JVM.
     */
    private static final SymbolLookup openglLookup = SymbolLookup.libraryLookup("opengl32.dll", Arena.global());
    private static final Linker linker = Linker.nativeLinker();

    /**
     * wglGetProcAddress is an ordinary export of opengl32.dll, so the library lookup finds it
     * rather than the function itself.
     */
    private static final class GetProcAddressLink {
        private static final MethodHandle handle = linker.downcallHandle(
                openglLookup.findOrThrow("wglGetProcAddress"),
                FunctionDescriptor.of(ADDRESS, ADDRESS)
        );
    }

    /**
     * The name is passed as a NUL-terminated string from a confined arena that is freed once the
     * address is back. An unknown name gives NULL, which downcallHandle rejects with an exception
     * that is wrapped.
     */
    private static MethodHandle link(String name, FunctionDescriptor descriptor) {
        try (Arena arena = Arena.ofConfined()) {
            return linker.downcallHandle(
                    (MemorySegment) GetProcAddressLink.handle.invokeExact(arena.allocateFrom(name)),
                    descriptor
            );
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    private static final class OpenDeviceLink {
        /**
         * Takes the D3D device pointer and returns the interop device handle.
         */
        private static final MethodHandle handle = link("wglDXOpenDeviceNV", FunctionDescriptor.of(ADDRESS, ADDRESS));
    }

    private static final class CloseDeviceLink {
        private static final MethodHandle handle = link("wglDXCloseDeviceNV", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    }

    private static final class RegisterObjectLink {
        /**
         * Arguments are the interop device, the D3D object, the GL name, the GL target and the
         * access mode; the result is the object handle.
         */
        private static final MethodHandle handle = link("wglDXRegisterObjectNV",
                FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT));
    }

    private static final class UnregisterObjectLink {
        private static final MethodHandle handle = link("wglDXUnregisterObjectNV",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    }

    private static final class LockObjectsLink {
        /**
         * BOOL result as JAVA_INT, then the interop device, the count and a pointer to that many
         * handles.
         */
        private static final MethodHandle handle = link("wglDXLockObjectsNV",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS));
    }

    private static final class UnlockObjectsLink {
        private static final MethodHandle handle = link("wglDXUnlockObjectsNV",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS));
    }

    /**
     * Returns the interop device's handle, NULL on failure.
     */
    public static MemorySegment openDevice(MemorySegment dxDevice) {
        try {
            // The cast and the argument type match the descriptor exactly, as invokeExact
            // requires; a mismatch throws WrongMethodTypeException, which is wrapped below.
            return (MemorySegment) OpenDeviceLink.handle.invokeExact(dxDevice);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int closeDevice(MemorySegment hDevice) {
        try {
            // Returns the driver's BOOL unchanged, with nonzero meaning success.
            return (int) CloseDeviceLink.handle.invokeExact(hDevice);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Shares dxObject with the GL object called name; returns the interop object's handle, NULL on failure.
     */
    public static MemorySegment registerObject(MemorySegment hDevice, MemorySegment dxObject, int name, int type, int access) {
        try {
            // The arguments go through in the descriptor's order; the GL type is passed as given,
            // for example GL_TEXTURE_2D.
            return (MemorySegment) RegisterObjectLink.handle.invokeExact(hDevice, dxObject, name, type, access);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int unregisterObject(MemorySegment hDevice, MemorySegment hObject) {
        try {
            return (int) UnregisterObjectLink.handle.invokeExact(hDevice, hObject);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * hObjects holds count handles; the result is FALSE (0) when any of them cannot be locked for GL.
     */
    public static int lockObjects(MemorySegment hDevice, int count, MemorySegment hObjects) {
        try {
            // One call covers all count handles, so SharedGlTexture passes a one-element array.
            return (int) LockObjectsLink.handle.invokeExact(hDevice, count, hObjects);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int unlockObjects(MemorySegment hDevice, int count, MemorySegment hObjects) {
        try {
            // Same shape as lockObjects; unlocking hands the objects back to D3D, and a result of
            // 0 means it failed.
            return (int) UnlockObjectsLink.handle.invokeExact(hDevice, count, hObjects);
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

}
