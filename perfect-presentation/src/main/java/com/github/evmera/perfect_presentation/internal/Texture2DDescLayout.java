/*
 * Describes a native struct with nine int fields and a nested SampleDesc, and reads or writes it
 * inside a MemorySegment through static accessors. allocateDesc sizes and aligns a new segment
 * from LAYOUT, and callers then fill it with the setters. The accessors ignore LAYOUT and use the
 * fixed byte offsets below.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

@SuppressWarnings("unused")
public final class Texture2DDescLayout {

    /**
     * Only allocateDesc uses this layout. Field access goes through the offset constants, so a
     * change to the field order or sizes here must also be made to those constants by hand.
     */
    private static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("Width"),
            ValueLayout.JAVA_INT.withName("Height"),
            ValueLayout.JAVA_INT.withName("MipLevels"),
            ValueLayout.JAVA_INT.withName("ArraySize"),
            ValueLayout.JAVA_INT.withName("Format"),
            SampleDesc.layout().withName("SampleDesc"),
            ValueLayout.JAVA_INT.withName("Usage"),
            ValueLayout.JAVA_INT.withName("BindFlags"),
            ValueLayout.JAVA_INT.withName("CPUAccessFlags"),
            ValueLayout.JAVA_INT.withName("MiscFlags"));

    // offsets in bytes
    private static final long WIDTH = 0;
    /**
     * Each int field is 4 bytes, so each offset is the previous one plus 4; for example, HEIGHT is
     * 0 + 4.
     */
    private static final long HEIGHT = 4;
    private static final long MIP_LEVELS = 8;
    private static final long ARRAY_SIZE = 12;
    private static final long FORMAT = 16;
    private static final long SAMPLE_DESC = 20;
    /**
     * Usage starts 8 bytes after SAMPLE_DESC (20 + 8 = 28), so these offsets assume
     * SampleDesc.layout() is exactly 8 bytes.
     */
    private static final long DESC_USAGE = 28;
    private static final long DESC_BIND_FLAGS = 32;
    private static final long CPU_ACCESS_FLAGS = 36;
    private static final long MISC_FLAGS = 40;

    /**
     * The value is not checked here. If the segment is too short for offset + 4 bytes, the
     * MemorySegment bounds check throws.
     */
    public static int getWidth(MemorySegment descriptor) {
        return descriptor.get(ValueLayout.JAVA_INT, WIDTH);
    }

    public static void setWidth(MemorySegment descriptor, int width) {
        descriptor.set(ValueLayout.JAVA_INT, WIDTH, width);
    }

    public static int getHeight(MemorySegment descriptor) {
        return descriptor.get(ValueLayout.JAVA_INT, HEIGHT);
    }

    public static void setHeight(MemorySegment descriptor, int height) {
        descriptor.set(ValueLayout.JAVA_INT, HEIGHT, height);
    }

    @SuppressWarnings("SameParameterValue")
    public static void setMipLevels(MemorySegment descriptor, int mipLevels) {
        descriptor.set(ValueLayout.JAVA_INT, MIP_LEVELS, mipLevels);
    }

    public static void setArraySize(MemorySegment descriptor, int arraySize) {
        descriptor.set(ValueLayout.JAVA_INT, ARRAY_SIZE, arraySize);
    }

    public static void setFormat(MemorySegment descriptor, int format) {
        descriptor.set(ValueLayout.JAVA_INT, FORMAT, format);
    }

    /**
     * Returns a view, not a copy, starting at byte 20 and sized by SampleDesc.layout(). Writes to
     * the slice change the descriptor itself.
     */
    public static MemorySegment getSampleDesc(MemorySegment descriptor) {
        return descriptor.asSlice(SAMPLE_DESC, SampleDesc.layout());
    }

    public static void setUsage(MemorySegment descriptor, int usage) {
        descriptor.set(ValueLayout.JAVA_INT, DESC_USAGE, usage);
    }

    public static void setBindFlags(MemorySegment descriptor, int bindFlags) {
        descriptor.set(ValueLayout.JAVA_INT, DESC_BIND_FLAGS, bindFlags);
    }

    public static void setCpuAccessFlags(MemorySegment descriptor, int cpuAccessFlags) {
        descriptor.set(ValueLayout.JAVA_INT, CPU_ACCESS_FLAGS, cpuAccessFlags);
    }

    public static void setMiscFlags(MemorySegment descriptor, int miscFlags) {
        descriptor.set(ValueLayout.JAVA_INT, MISC_FLAGS, miscFlags);
    }

    /**
     * The memory lasts only as long as the allocator's scope, such as an Arena.
     */
    public static MemorySegment allocateDesc(SegmentAllocator allocator) {
        return allocator.allocate(LAYOUT);
    }

}
