/*
 * Builds and fills a native swap-chain descriptor of eleven fields laid out in declaration order.
 * allocate reserves memory sized and aligned by the layout, and each setter writes a fixed int at
 * its field's byte offset, while getSampleDesc returns a view of the nested SampleDesc struct.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.StructLayout;

import static java.lang.foreign.ValueLayout.JAVA_INT;

public final class DxgiSwapChainDesc {

    /**
     * Width at 0, Height at 4, Format at 8, Stereo at 12, SampleDesc from 16; the offsets the
     * setters use, BufferUsage at 24 through Flags at 44, assume SampleDesc spans 8 bytes.
     */
    private static final StructLayout layout = MemoryLayout.structLayout(
            JAVA_INT.withName("Width"),
            JAVA_INT.withName("Height"),
            JAVA_INT.withName("Format"),
            JAVA_INT.withName("Stereo"),
            SampleDesc.layout().withName("SampleDesc"),
            JAVA_INT.withName("BufferUsage"),
            JAVA_INT.withName("BufferCount"),
            JAVA_INT.withName("Scaling"),
            JAVA_INT.withName("SwapEffect"),
            JAVA_INT.withName("AlphaMode"),
            JAVA_INT.withName("Flags")
    );

    //DXGI_FORMAT_B8G8R8A8_UNORM
    public static void setFormat(MemorySegment struct, int value) {
        // Offset 8 is Format, after Width (0) and Height (4).
        struct.set(JAVA_INT, 8, 87);
    }
    public static MemorySegment getSampleDesc(MemorySegment struct) {
        // The slice shares memory with struct, so writes through it land inside the descriptor.
        return struct.asSlice(16, SampleDesc.layout());
    }

    //DXGI_USAGE_RENDER_TARGET_OUTPUT
    public static void setBufferUsage(MemorySegment struct, int value) {
        // Offset 24 is BufferUsage, just after the SampleDesc bytes 16 to 23.
        struct.set(JAVA_INT, 24, 32);
    }
    public static void setBufferCount(MemorySegment struct, int value) {
        // Offset 28 is BufferCount.
        struct.set(JAVA_INT, 28, 2);
    }
    // DXGI_SCALING_NONE
    public static void setScaling(MemorySegment struct, int value) {
        // Offset 32 is Scaling.
        struct.set(JAVA_INT, 32, 1);
    }
    //DXGI_SWAP_EFFECT_FLIP_DISCARD
    public static void setSwapEffect(MemorySegment struct, int value) {
        // Offset 36 is SwapEffect.
        struct.set(JAVA_INT, 36, 4);
    }
    //DXGI_ALPHA_MODE_UNSPECIFIED
    public static void setAlphaMode(MemorySegment struct, int value) {
        // Offset 40 is AlphaMode.
        struct.set(JAVA_INT, 40, 0);
    }
    //DXGI_SWAP_CHAIN_FLAG_FRAME_LATENCY_WAITABLE_OBJECT | DXGI_SWAP_CHAIN_FLAG_ALLOW_TEARING
    public static void setFlags(MemorySegment struct, int value) {
        // Offset 44 is Flags, the last field.
        struct.set(JAVA_INT, 44, 2112);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        // The allocator decides the lifetime of the returned segment.
        return allocator.allocate(layout);
    }


}
