package windows.win32.foundation;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * {@snippet lang=c :
 * struct POINT {
 *     int32_t x;
 *     int32_t y;
 * }
 * }
 */
public class POINT {

    private POINT() {
        // Should not be called directly
    }

    /**
     * x comes before y, and the offsets 0 and 4 below rely on this order; the total size is 8
     * bytes.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("x"),
        ValueLayout.JAVA_INT.withName("y")
    );

    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long x$OFFSET = 0;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int32_t x
     * }
     */
    public static long x$offset() {
        return x$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int32_t x
     * }
     */
    public static int x(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, x$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int32_t x
     * }
     */
    public static void x(MemorySegment struct, int fieldValue) {
        // Writes the value without any check; the same holds for every setter here.
        struct.set(ValueLayout.JAVA_INT, x$OFFSET, fieldValue);
    }

    private static final long y$OFFSET = 4;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int32_t y
     * }
     */
    public static long y$offset() {
        return y$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int32_t y
     * }
     */
    public static int y(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, y$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int32_t y
     * }
     */
    public static void y(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, y$OFFSET, fieldValue);
    }

    /**
     * {@snippet lang=c :
     * struct POINT {
     *     int32_t x;
     *     int32_t y;
     * }
     * }
     */
    public static long sizeof() { return $LAYOUT.byteSize(); }

    /**
     * {@snippet lang=c :
     * struct POINT {
     *     int32_t x;
     *     int32_t y;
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
     * struct POINT {
     *     int32_t x;
     *     int32_t y;
     * }*
     * }
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        // Alignment 4 matches the int fields; for example, len 5 gives 40 bytes, and len 0 gives
        // an empty segment.
        return allocator.allocate(sizeof() * len, 4L);
    }

}
