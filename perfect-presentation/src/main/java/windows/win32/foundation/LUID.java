package windows.win32.foundation;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * {@snippet lang=c :
 * struct LUID {
 *     uint32_t LowPart;
 *     int32_t HighPart;
 * }
 * }
 */
public class LUID {

    private LUID() {
        // Should not be called directly
    }

    /**
     * Two 4-byte ints for 8 bytes in total, so the fixed offsets 0 and 4 below depend on this
     * order.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("LowPart"),
        ValueLayout.JAVA_INT.withName("HighPart")
    );

    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long LowPart$OFFSET = 0;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * uint32_t LowPart
     * }
     */
    public static long LowPart$offset() {
        return LowPart$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * uint32_t LowPart
     * }
     */
    public static int LowPart(MemorySegment struct) {
        // LowPart is unsigned in C but read as a signed int. The 64-bit value is ((long) HighPart
        // << 32) | Integer.toUnsignedLong(LowPart); for example, HighPart 1 and LowPart 0x80000000
        // give 0x180000000.
        return struct.get(ValueLayout.JAVA_INT, LowPart$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * uint32_t LowPart
     * }
     */
    public static void LowPart(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, LowPart$OFFSET, fieldValue);
    }

    private static final long HighPart$OFFSET = 4;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int32_t HighPart
     * }
     */
    public static long HighPart$offset() {
        return HighPart$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int32_t HighPart
     * }
     */
    public static int HighPart(MemorySegment struct) {
        // HighPart is signed in C, so the int can be used as it is.
        return struct.get(ValueLayout.JAVA_INT, HighPart$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int32_t HighPart
     * }
     */
    public static void HighPart(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, HighPart$OFFSET, fieldValue);
    }

    /**
     * {@snippet lang=c :
     * struct LUID {
     *     uint32_t LowPart;
     *     int32_t HighPart;
     * }
     * }
     */
    public static long sizeof() { return $LAYOUT.byteSize(); }

    /**
     * {@snippet lang=c :
     * struct LUID {
     *     uint32_t LowPart;
     *     int32_t HighPart;
     * }*
     * }
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate($LAYOUT);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        // Each element is 8 bytes, so index 3 covers bytes 24 to 31; an index past the end throws.
        return array.asSlice(sizeof() * index, sizeof());
    }

    /**
     * {@snippet lang=c :
     * struct LUID {
     *     uint32_t LowPart;
     *     int32_t HighPart;
     * }*
     * }
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        // Alignment 4 matches the int fields; for example, len 5 gives 40 bytes.
        return allocator.allocate(sizeof() * len, 4L);
    }

}
