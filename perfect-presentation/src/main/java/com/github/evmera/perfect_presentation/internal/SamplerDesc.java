/*
 * Allocates and fills a native sampler description of 52 bytes. Only Filter and the three address
 * modes, at offsets 0, 4, 8 and 12, are set. MipLODBias, MaxAnisotropy, ComparisonFunc,
 * BorderColor and the LOD range stay as allocated, which is zero when an Arena provides the
 * memory.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;

public final class SamplerDesc {

    public static void setFilter(MemorySegment segment, int value) {
        // value is ignored; D3D11_FILTER_MIN_MAG_MIP_POINT is always written
        segment.set(JAVA_INT, 0, 0);
    }

    public static void setAddressU(MemorySegment segment, int value) {
        // value is ignored; D3D11_TEXTURE_ADDRESS_CLAMP is always written
        segment.set(JAVA_INT, 4, 3);
    }

    public static void setAddressV(MemorySegment segment, int value) {
        // value is ignored; D3D11_TEXTURE_ADDRESS_CLAMP is always written
        segment.set(JAVA_INT, 8, 3);
    }

    public static void setAddressW(MemorySegment segment, int value) {
        // value is ignored; D3D11_TEXTURE_ADDRESS_CLAMP is always written
        segment.set(JAVA_INT, 12, 3);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(SamplerDesc.layout);
    }

    /**
     * Every member is 4 bytes, so offsets follow field order with no padding: BorderColor spans 28
     * to 44, MinLOD sits at 44 and MaxLOD at 48.
     */
    private static final MemoryLayout layout = MemoryLayout.structLayout(
            JAVA_INT.withName("Filter"),
            JAVA_INT.withName("AddressU"),
            JAVA_INT.withName("AddressV"),
            JAVA_INT.withName("AddressW"),
            JAVA_FLOAT.withName("MipLODBias"),
            JAVA_INT.withName("MaxAnisotropy"),
            JAVA_INT.withName("ComparisonFunc"),
            MemoryLayout.sequenceLayout(4, JAVA_FLOAT).withName("BorderColor"),
            JAVA_FLOAT.withName("MinLOD"),
            JAVA_FLOAT.withName("MaxLOD")
    );

}
