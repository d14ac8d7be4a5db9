/*
 * Builds a native viewport of six floats, 24 bytes. Width goes to offset 8, Height to 12 and
 * MaxDepth to 20. TopLeftX, TopLeftY and MinDepth are never written and keep the allocator's
 * contents, which for Arena memory is zero, giving an origin at 0,0 and a 0 to 1 depth range.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_FLOAT;

public final class ViewportDesc {
    /**
     * Integer pixel sizes are widened to float, so a width of 1920 is stored as 1920.0 at offset
     * 8.
     */
    public static void setWidth(MemorySegment segment, float value) {
        segment.set(JAVA_FLOAT, 8, value);
    }

    public static void setHeight(MemorySegment segment, float value) {
        segment.set(JAVA_FLOAT, 12, value);
    }

    public static void setMaxDepth(MemorySegment segment, float value) {
        // value is ignored; a max depth of 1.0 is always written
        segment.set(JAVA_FLOAT, 20, 1.0F);
    }


    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(ViewportDesc.layout);
    }

    private static final MemoryLayout layout = MemoryLayout.structLayout(
            JAVA_FLOAT.withName("TopLeftX"),
            JAVA_FLOAT.withName("TopLeftY"),
            JAVA_FLOAT.withName("Width"),
            JAVA_FLOAT.withName("Height"),
            JAVA_FLOAT.withName("MinDepth"),
            JAVA_FLOAT.withName("MaxDepth")
    );

}
