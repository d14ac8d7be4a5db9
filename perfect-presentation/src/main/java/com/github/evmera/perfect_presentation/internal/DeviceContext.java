/*
 * Wraps a native device-context COM object so Java can set pipeline state, draw and flush through
 * it. Each nested *Function class pairs a void FunctionDescriptor with a downcall handle that has
 * no bound address. DeviceContextImpl looks up the function pointer by fixed slot in a 115-entry
 * table layout and invokes the handle with the object as the first argument. Nothing here tracks
 * pipeline state: each method passes straight through, in the order the caller invokes it.
 * Instances come from wrap.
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
 * Device-context wrapper using a vtable declared with 115 entries, so slot indices up to 114 fall
 * within bounds.
 */
public interface DeviceContext extends DeviceChild {

    /**
     * Every descriptor is ofVoid, so no status comes back and these methods report no native
     * errors.
     */
    void setShaderResources(int StartSlot, int NumViews, MemorySegment ppShaderResourceViews);


    void setPixelShader(MemorySegment pPixelShader, MemorySegment ppClassInstances, int NumClassInstances);

    void setSamplers(int StartSlot, int NumSamplers, MemorySegment ppSamplers);

    void setVertexShader(MemorySegment pVertexShader, MemorySegment ppClassInstances, int NumClassInstances);

    void draw(int VertexCount, int StartVertexLocation);

    void setPrimitiveTopology(int Topology);

    void setRenderTargets(int NumViews, MemorySegment ppRenderTargetViews, MemorySegment pDepthStencilView);

    void setRasterizerState(MemorySegment pRasterizerState);

    void setViewports(int NumViewports, MemorySegment pViewports);

    void flush();


    /**
     * Slot 8.
     */
    final class SetShaderResourcesFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout, ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT, pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Slot 9.
     */
    final class SetPixelShaderFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout, pointerLayout,
                pointerLayout, ValueLayout.JAVA_INT);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Slot 10; same int, int, pointer signature as the shader-resource binding.
     */
    final class SetSamplersFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout, ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT, pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Slot 11; same shape as the pixel-shader binding.
     */
    final class SetVertexShaderFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout, pointerLayout,
                pointerLayout, ValueLayout.JAVA_INT);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }


    /**
     * Slot 13.
     */
    final class DrawFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout, ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }


    /**
     * Slot 24.
     */
    final class SetPrimitiveTopologyFunction {

        /**
         * Topology is a plain int passed through without any range check.
         */
        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout,
                ValueLayout.JAVA_INT);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Slot 33. ppRenderTargetViews must point at NumViews or more entries.
     */
    final class SetRenderTargetsFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout,
                ValueLayout.JAVA_INT, pointerLayout, pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Slot 43, the entry just before the viewport setter.
     */
    final class SetRasterizerStateFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout,
                pointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Slot 44. The viewport pointer targets 24 bytes at 4-byte
     * alignment.
     */
    final class SetViewportsFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout,
                ValueLayout.JAVA_INT, viewportPointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * Slot 111, the highest index used here, which the 115-entry table still covers.
     */
    final class FlushFunction {

        private static final FunctionDescriptor descriptor = FunctionDescriptor.ofVoid(
                contextPointerLayout);

        private static final MethodHandle handle = Linker.nativeLinker()
                .downcallHandle(descriptor);

    }

    /**
     * The context object's first word points at 115 function pointers, so any slot index of 115 or
     * more fails the access.
     */
    StructLayout contextLayout = MemoryLayout.structLayout(ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(115, ValueLayout.ADDRESS))
            .withName("vtable")
    );
    /**
     * Describes the object pointer, the first argument of every context call.
     */
    AddressLayout contextPointerLayout = ValueLayout.ADDRESS.withTargetLayout(contextLayout);


    private static AddressLayout initPointerLayout() {
        return ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
    }
    /**
     * A pointer to one address, used for shader, sampler, view and state pointer arguments.
     */
    AddressLayout pointerLayout = initPointerLayout();
    /**
     * Only the final expression becomes viewportPointerLayout.
     */
    private static AddressLayout initViewportPointerLayout() {
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(8));
        return ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(24, ValueLayout.JAVA_BYTE).withByteAlignment(4));
    }
    AddressLayout viewportPointerLayout = initViewportPointerLayout();

    /**
     * Initializing this class first initializes DeviceChildImpl and so runs its path check. Each
     * method reads its slot through entryAt and wraps any Throwable in a RuntimeException.
     */
    final class DeviceContextImpl extends DeviceChild.DeviceChildImpl implements DeviceContext {

        @Override
        public final void setShaderResources(int StartSlot, int NumViews, MemorySegment ppShaderResourceViews) {
            try {
                // The handle returns void, so there is no result cast, but the argument types must
                // still match exactly, with int rather than long for the counts.
                SetShaderResourcesFunction.handle.invokeExact(entryAt(comObject, 8L), comObject, StartSlot, NumViews, ppShaderResourceViews);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }


        @Override
        public final void setPixelShader(MemorySegment pPixelShader, MemorySegment ppClassInstances, int NumClassInstances) {
            try {
                SetPixelShaderFunction.handle.invokeExact(entryAt(comObject, 9L), comObject, pPixelShader, ppClassInstances, NumClassInstances);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void setSamplers(int StartSlot, int NumSamplers, MemorySegment ppSamplers) {
            try {
                SetSamplersFunction.handle.invokeExact(entryAt(comObject, 10L), comObject, StartSlot, NumSamplers, ppSamplers);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void setVertexShader(MemorySegment pVertexShader, MemorySegment ppClassInstances, int NumClassInstances) {
            try {
                SetVertexShaderFunction.handle.invokeExact(entryAt(comObject, 11L), comObject, pVertexShader, ppClassInstances, NumClassInstances);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void draw(int VertexCount, int StartVertexLocation) {
            try {
                DrawFunction.handle.invokeExact(entryAt(comObject, 13L), comObject, VertexCount, StartVertexLocation);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void setPrimitiveTopology(int Topology) {
            try {
                SetPrimitiveTopologyFunction.handle.invokeExact(entryAt(comObject, 24L), comObject, Topology);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void setRenderTargets(int NumViews, MemorySegment ppRenderTargetViews, MemorySegment pDepthStencilView) {
            try {
                // A Java null is rejected for segment arguments; pass MemorySegment.NULL to send a
                // zero address, for example for no depth view.
                SetRenderTargetsFunction.handle.invokeExact(entryAt(comObject, 33L), comObject, NumViews, ppRenderTargetViews, pDepthStencilView);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void setRasterizerState(MemorySegment pRasterizerState) {
            try {
                SetRasterizerStateFunction.handle.invokeExact(entryAt(comObject, 43L), comObject, pRasterizerState);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void setViewports(int NumViewports, MemorySegment pViewports) {
            try {
                SetViewportsFunction.handle.invokeExact(entryAt(comObject, 44L), comObject, NumViewports, pViewports);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public final void flush() {
            try {
                // The object pointer is the only argument.
                FlushFunction.handle.invokeExact(entryAt(comObject, 111L), comObject);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Same coordinates as Device's vtable handle (object, base offset, slot), but it follows
         * the pointer into a 115-address table.
         */
        private static final VarHandle vtableHandle = contextLayout
                .varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                        MemoryLayout.PathElement.dereferenceElement(),
                        MemoryLayout.PathElement.sequenceElement());

        /**
         * Example: entryAt(ctx, 33L) reads the table pointer at ctx+0, then the address 33*8 = 264
         * bytes into that table.
         */
        private static MemorySegment entryAt(MemorySegment comObject, long index) {
            return (MemorySegment) vtableHandle.get(comObject, 0L, index);
        }

        protected DeviceContextImpl(MemorySegment comObject) {
            super(comObject);
        }

    }

    /**
     * reinterpret(8L) sizes the segment for the 8-byte vtable-pointer read at offset 0; it does
     * not check that the address is valid.
     */
    static DeviceContextImpl wrap(MemorySegment comObject) {
        return new DeviceContextImpl(comObject.reinterpret(8L));
    }

}
