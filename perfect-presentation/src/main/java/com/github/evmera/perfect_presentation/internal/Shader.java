/*
 * Gives a native shader COM object a Java wrapper that sits on the DeviceChild base. Initializing
 * the interface builds its pointer layouts, and loading ShaderImpl checks the vtable path against
 * the 7-entry layout. wrap sizes the incoming segment so the vtable pointer can be read.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * ID3D11VertexShader or ID3D11PixelShader. Extends DeviceChild with its own 7-entry vtable layout;
 * no methods are declared.
 */
public interface Shader extends DeviceChild {

    StructLayout vtableLayout = MemoryLayout.structLayout(ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(7, ValueLayout.ADDRESS))
            .withName("vtable")
    );
    boolean layoutsChecked = checkLayouts();

    /**
     * Returns a constant true; if a layout failed to build here, interface initialization would
     * throw.
     */
    private static boolean checkLayouts() {
        ValueLayout.ADDRESS.withTargetLayout(vtableLayout);
        ValueLayout.ADDRESS.withTargetLayout(ValueLayout.ADDRESS);
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
        ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withByteAlignment(4));
        return true;
    }

    /**
     * reinterpret(8L) sizes the segment for the 8-byte vtable-pointer read at offset 0.
     */
    static Shader wrap(MemorySegment comObject) {
        return new ShaderImpl(comObject.reinterpret(8L));
    }

    final class ShaderImpl extends DeviceChild.DeviceChildImpl implements Shader {

        static {
            // varHandle throws if the path does not match Shader.vtableLayout, so the mismatch
            // shows when ShaderImpl initializes.
            Shader.vtableLayout
                    .varHandle(MemoryLayout.PathElement.groupElement("vtable"),
                            MemoryLayout.PathElement.dereferenceElement(),
                            MemoryLayout.PathElement.sequenceElement());
        }

        protected ShaderImpl(MemorySegment comObject) {
            super(comObject);
        }

    }

}
