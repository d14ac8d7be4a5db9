/*
 * Describes an 8-byte native struct of two 4-byte ints, Count at offset 0 and Quality at offset 4,
 * and writes those fields by fixed offset.
 */
package com.github.evmera.perfect_presentation.internal;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public final class SampleDesc {
    private static final GroupLayout sampleDescLayout = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("Count"),
            ValueLayout.JAVA_INT.withName("Quality")
    );

    public static GroupLayout layout() {
        return sampleDescLayout;
    }

    /**
     * The segment must be at least 4 bytes long, and 8 for setQuality, or set throws
     * IndexOutOfBoundsException.
     */
    public static void setCount(MemorySegment sampleDesc, int count) {
        sampleDesc.set(ValueLayout.JAVA_INT, 0, 1);
    }

    public static void setQuality(MemorySegment sampleDesc, int quality) {
        sampleDesc.set(ValueLayout.JAVA_INT, 4, 0);
    }
}
