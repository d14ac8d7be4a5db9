/*
 * Binds a fixed set of creation calls on a native COM device object to Java through the foreign
 * function API. Each nested *Function class holds a FunctionDescriptor and a downcall handle that
 * has no bound address. DeviceImpl reads the target function pointer from the object's vtable by
 * slot index, then invokes that handle with the object first and the caller's segments after it.
 * The shared interface constants describe the vtable and the pointed-to size of each argument.
 * Callers get a DeviceImpl through wrap, which sizes the raw pointer so the vtable pointer can be
 * read.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;

/**
 * Every method returns the native int status unchanged and nothing here checks it, so failure
 * handling is left to callers.
 */
public interface Device extends ComInterface {

    /**
     * pDesc is described as a pointer to 44 bytes, pInitialData as a pointer to 16 bytes at 8-byte
     * alignment, and ppTexture2D as a pointer to a single address.
     */
    int createTexture2D(MemorySegment pDesc, MemorySegment pInitialData, MemorySegment ppTexture2D);

    int createShaderResourceView(MemorySegment pResource, MemorySegment pDesc, MemorySegment ppSRView);

    int createRenderTargetView(MemorySegment pResource, MemorySegment pDesc, MemorySegment ppRTView);

    /**
     * BytecodeLength is a Java long so that it matches the JAVA_LONG in the descriptor, which
     * invokeExact requires exactly.
     */
    int createVertexShader(MemorySegment pShaderBytecode, long BytecodeLength, MemorySegment pClassLinkage, MemorySegment ppVertexShader);

    int createPixelShader(MemorySegment pShaderBytecode, long BytecodeLength, MemorySegment pClassLinkage, MemorySegment ppPixelShader);

    int createRasterizerState(MemorySegment pRasterizerDesc, MemorySegment ppRasterizerState);

    int createSamplerState(MemorySegment pSamplerDesc, MemorySegment ppSamplerState);

    /**
     * The first descriptor argument is the object pointer. Because the handle has no bound
     * address, every call also passes the function pointer as an extra leading MemorySegment ahead
     * of the descriptor's parameters.
     */
    final class CreateTexture2DFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                vtablePointerLayout,
                bytes44PointerLayout, alignedPointerLayout, pointerLayout);

        /**
         * Linked once, when this nested class initializes; that happens lazily, on the first
         * createTexture2D call.
         */
        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Same shape as texture creation, except that the description pointer here targets 24 bytes at
     * 4-byte alignment.
     */
    final class CreateShaderResourceViewFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                vtablePointerLayout,
                pointerLayout, bytes24PointerLayout, pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * The description pointer targets 20 bytes at 4-byte alignment.
     */
    final class CreateRenderTargetViewFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                vtablePointerLayout,
                pointerLayout, bytes20PointerLayout, pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * The bytecode pointer is a plain ADDRESS with no target size, followed by a JAVA_LONG length.
     * The vertex and pixel variants share an identical descriptor and differ only in the slot
     * DeviceImpl reads.
     */
    final class CreateVertexShaderFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                Device.vtablePointerLayout,
                ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, Device.pointerLayout, Device.pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    final class CreatePixelShaderFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                Device.vtablePointerLayout,
                ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, Device.pointerLayout, Device.pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    final class CreateRasterizerStateFunction {

        /**
         * The description pointer uses the layout returned by initBytes40PointerLayout, which is 40
         * bytes at 4-byte alignment.
         */
        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                vtablePointerLayout,
                bytes40PointerLayout, pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * The sampler description is a pointer to 52 bytes at 4-byte alignment.
     */
    final class CreateSamplerStateFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                vtablePointerLayout,
                bytes52PointerLayout, pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Layout of the object's first word, which is a pointer to a table of 43 function pointers.
     * Reads go through this table, so slot indices must stay within 0..42 or the access fails.
     */
    StructLayout vtableLayout = MemoryLayout.structLayout(ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(43, ValueLayout.ADDRESS))
            .withName("vtable")
    );
    /**
     * Describes the object pointer that every call passes as its first argument.
     */
    AddressLayout vtablePointerLayout = ValueLayout.ADDRESS.withTargetLayout(vtableLayout);
    private static AddressLayout initPointerLayout() {
        return ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    }
    /**
     * A pointer to one address, used for out-pointer arguments and the class-linkage parameter.
     */
    AddressLayout pointerLayout = initPointerLayout();
    /**
     * The value returned is the final expression only: a pointer to 16 bytes at 8-byte alignment,
     * used for the texture's initial-data argument.
     */
    private static AddressLayout initAlignedPointerLayout() {
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(12, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(8));
    }
    AddressLayout alignedPointerLayout = initAlignedPointerLayout();
    /**
     * Pointer layouts named by the byte size of the struct they point to, each at 4-byte
     * alignment; each descriptor picks one for its description argument.
     */
    AddressLayout bytes20PointerLayout = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(20, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    AddressLayout bytes24PointerLayout = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    private static AddressLayout initBytes40PointerLayout() {
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE).withByteAlignment(8));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(32, ValueLayout.JAVA_BYTE).withByteAlignment(8));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(36, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(40, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    }
    AddressLayout bytes40PointerLayout = initBytes40PointerLayout();
    AddressLayout bytes44PointerLayout = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(44, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    AddressLayout bytes52PointerLayout = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(52, ValueLayout.JAVA_BYTE).withByteAlignment(4));

    /**
     * Each method fetches the function pointer for its slot and calls the matching handle with
     * comObject as the first argument. Any Throwable from the call, including a type mismatch,
     * surfaces as a RuntimeException that wraps it as its cause.
     */
    final class DeviceImpl extends ComObjectHandle implements Device {

        @Override
        public final int createTexture2D(MemorySegment pDesc, MemorySegment pInitialData, MemorySegment ppTexture2D) {
            try {
                // invokeExact needs the call's static type to match the handle exactly; without
                // the (int) cast or with a different argument type it throws
                // WrongMethodTypeException. Slot 5 is read from the 43-entry table.
                return (int) CreateTexture2DFunction.handle.invokeExact(entryAt(comObject, 5L), comObject, pDesc, pInitialData, ppTexture2D);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final int createShaderResourceView(MemorySegment pResource, MemorySegment pDesc, MemorySegment ppSRView) {
            try {
                return (int) CreateShaderResourceViewFunction.handle.invokeExact(entryAt(comObject, 7L), comObject, pResource, pDesc, ppSRView);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final int createRenderTargetView(MemorySegment pResource, MemorySegment pDesc, MemorySegment ppRTView) {
            try {
                return (int) CreateRenderTargetViewFunction.handle.invokeExact(entryAt(comObject, 9L), comObject, pResource, pDesc, ppRTView);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final int createVertexShader(MemorySegment pShaderBytecode, long BytecodeLength, MemorySegment pClassLinkage, MemorySegment ppVertexShader) {
            try {
                // Slot 12 here and slot 15 in createPixelShader are the only difference between
                // the two shader creators.
                return (int) CreateVertexShaderFunction.handle.invokeExact(entryAt(comObject, 12L), comObject, pShaderBytecode, BytecodeLength, pClassLinkage, ppVertexShader);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final int createPixelShader(MemorySegment pShaderBytecode, long BytecodeLength, MemorySegment pClassLinkage, MemorySegment ppPixelShader) {
            try {
                return (int) CreatePixelShaderFunction.handle.invokeExact(entryAt(comObject, 15L), comObject, pShaderBytecode, BytecodeLength, pClassLinkage, ppPixelShader);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final int createRasterizerState(MemorySegment pRasterizerDesc, MemorySegment ppRasterizerState) {
            try {
                // Slots 22 and 23, the rasterizer and sampler creators, sit next to each other in
                // the table.
                return (int) CreateRasterizerStateFunction.handle.invokeExact(entryAt(comObject, 22L), comObject, pRasterizerDesc, ppRasterizerState);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final int createSamplerState(MemorySegment pSamplerDesc, MemorySegment ppSamplerState) {
            try {
                return (int) CreateSamplerStateFunction.handle.invokeExact(entryAt(comObject, 23L), comObject, pSamplerDesc, ppSamplerState);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * The coordinates are the object segment, a base offset and the slot index. The handle
         * reads the vtable pointer from the group's only field, follows it into a segment of 43
         * addresses, and reads one address from it.
         */
        private static final VarHandle vtableHandle = Device.vtableLayout
                .varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                        MemoryLayout.PathElement.dereferenceElement(),
                        MemoryLayout.PathElement.sequenceElement());

        /**
         * Example: entryAt(obj, 5L) reads the table pointer at obj+0, then the address 5*8 = 40
         * bytes into that table. The base offset is 0 because the vtable pointer is the object's
         * first word.
         */
        private static MemorySegment entryAt(MemorySegment comObject, long index) {
            return (MemorySegment) vtableHandle.get(comObject, 0L, index);
        }

        /**
         * wrap is the path that supplies a segment already sized for the vtable-pointer read.
         */
        protected DeviceImpl(MemorySegment comObject) {
            super(comObject);
        }

    }

    /**
     * Interface fields initialize in textual order, so this runs after the layouts above; a layout
     * that fails to build throws during interface initialization.
     */
    boolean layoutsChecked = checkLayouts();

    /**
     * Builds a pointer to 264 bytes at 4-byte alignment; the boolean result is constant.
     */
    private static boolean checkLayouts() {
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(264, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * A zero-length segment would fail the 8-byte read at offset 0. reinterpret(8L) gives the
     * segment that size so that entryAt passes bounds checks. reinterpret is a restricted method
     * and does not check that the address is valid.
     */
    static DeviceImpl wrap(MemorySegment comObject) {
        return new DeviceImpl(comObject.reinterpret(8L));
    }

}
