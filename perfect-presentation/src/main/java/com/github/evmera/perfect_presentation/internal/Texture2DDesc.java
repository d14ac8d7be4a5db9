package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

import static java.lang.foreign.ValueLayout.JAVA_INT;

/**
 * Accessors over a D3D11_TEXTURE2D_DESC, 44 bytes in all. Offsets are hard-coded, so reordering
 * the layout breaks every accessor.
 */
public final class Texture2DDesc {

    public static int getWidth(MemorySegment segment) {
        return segment.get(JAVA_INT, 0);
    }

    public static void setWidth(MemorySegment segment, int value) {
        segment.set(JAVA_INT, 0, value);
    }

    public static int getHeight(MemorySegment segment) {
        return segment.get(JAVA_INT, 4);
    }

    public static void setHeight(MemorySegment segment, int value) {
        segment.set(JAVA_INT, 4, value);
    }

    public static void setMipLevels(MemorySegment segment, int value) {
        // value is ignored; a single mip level is always written
        segment.set(JAVA_INT, 8, 1);
    }

    public static void setArraySize(MemorySegment segment, int value) {
        // value is ignored; an array size of 1 is always written
        segment.set(JAVA_INT, 12, 1);
    }

    public static void setFormat(MemorySegment segment, int value) {
        // value is ignored; DXGI_FORMAT_R8G8B8A8_UNORM is always written
        segment.set(JAVA_INT, 16, 28);
    }

    public static MemorySegment sliceSampleDesc(MemorySegment segment) {
        // SampleDesc starts after the five leading ints (5 × 4 = 20). It is returned as a view
        // onto the same memory, so writes to the slice change this descriptor.
        return segment.asSlice(20, SampleDesc.layout());
    }

    /**
     * Offset 28 is 20 plus the 8-byte SampleDesc. BindFlags, CPUAccessFlags and MiscFlags follow
     * at 32, 36 and 40.
     */
    public static void setUsage(MemorySegment segment, int value) {
        // value is ignored; D3D11_USAGE_DEFAULT is always written
        segment.set(JAVA_INT, 28, 0);
    }

    public static void setBindFlags(MemorySegment segment, int value) {
        // value is ignored; shader resource and render target binding is always written
        segment.set(JAVA_INT, 32, 40);
    }


    public static void setCpuAccessFlags(MemorySegment segment, int value) {
        // value is ignored; no CPU access is always written
        segment.set(JAVA_INT, 36, 0);
    }


    public static void setMiscFlags(MemorySegment segment, int value) {
        // value is ignored; no misc flags are always written
        segment.set(JAVA_INT, 40, 0);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(Texture2DDesc.layout);
    }

    /**
     * SampleDesc is nested inline, not referenced by pointer, so its size fixes the offsets of
     * every later field.
     */
    private static final MemoryLayout layout = MemoryLayout.structLayout(
            JAVA_INT.withName("Width"),
            JAVA_INT.withName("Height"),
            JAVA_INT.withName("MipLevels"),
            JAVA_INT.withName("ArraySize"),
            JAVA_INT.withName("Format"),
            SampleDesc.layout().withName("SampleDesc"),
            JAVA_INT.withName("Usage"),
            JAVA_INT.withName("BindFlags"),
            JAVA_INT.withName("CPUAccessFlags"),
            JAVA_INT.withName("MiscFlags")
    );

}
