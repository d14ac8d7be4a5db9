/*
 * Allocates and fills a native rasterizer description of ten 4-byte fields, 40 bytes in all. Only
 * FillMode at offset 0 and CullMode at offset 4 are written; every other field keeps what the
 * allocator returned, which is zero for memory from an Arena.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;

public final class RasterizerDesc {

    public static void setFillMode(MemorySegment segment, int value) {
        // value is ignored; D3D11_FILL_SOLID is always written
        segment.set(JAVA_INT, 0, 3);
    }

    public static void setCullMode(MemorySegment segment, int value) {
        // value is ignored; D3D11_CULL_NONE is always written
        segment.set(JAVA_INT, 4, 1);
    }

    /**
     * Setters write at fixed offsets, so they need a segment at least this large.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(RasterizerDesc.layout);
    }

    private static final MemoryLayout layout = MemoryLayout.structLayout(
            JAVA_INT.withName("FillMode"),
            JAVA_INT.withName("CullMode"),
            JAVA_INT.withName("FrontCounterClockwise"),
            JAVA_INT.withName("DepthBias"),
            JAVA_FLOAT.withName("DepthBiasClamp"),
            JAVA_FLOAT.withName("SlopeScaledDepthBias"),
            JAVA_INT.withName("DepthClipEnable"),
            JAVA_INT.withName("ScissorEnable"),
            JAVA_INT.withName("MultisampleEnable"),
            JAVA_INT.withName("AntialiasedLineEnable")
    );

}
