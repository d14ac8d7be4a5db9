package windows.win32.foundation;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * {@snippet lang=c :
 * struct RECT {
 *     int32_t left;
 *     int32_t top;
 *     int32_t right;
 *     int32_t bottom;
 * }
 * }
 */
public class RECT {

    private RECT() {
        // Should not be called directly
    }

    /**
     * Four ints in the order left, top, right, bottom at offsets 0, 4, 8, 12, for 16 bytes;
     * reordering them would break every fixed offset below.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("left"),
        ValueLayout.JAVA_INT.withName("top"),
        ValueLayout.JAVA_INT.withName("right"),
        ValueLayout.JAVA_INT.withName("bottom")
    );

    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long left$OFFSET = 0;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int32_t left
     * }
     */
    public static long left$offset() {
        return left$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int32_t left
     * }
     */
    public static int left(MemorySegment struct) {
        // Values are signed, and nothing here checks that left <= right or top <= bottom.
        return struct.get(ValueLayout.JAVA_INT, left$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int32_t left
     * }
     */
    public static void left(MemorySegment struct, int fieldValue) {
        // Writes the value without any check; a width taken as right - left can go negative if the
        // fields are set out of order.
        struct.set(ValueLayout.JAVA_INT, left$OFFSET, fieldValue);
    }

    private static final long top$OFFSET = 4;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int32_t top
     * }
     */
    public static long top$offset() {
        return top$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int32_t top
     * }
     */
    public static int top(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, top$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int32_t top
     * }
     */
    public static void top(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, top$OFFSET, fieldValue);
    }

    private static final long right$OFFSET = 8;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int32_t right
     * }
     */
    public static long right$offset() {
        return right$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int32_t right
     * }
     */
    public static int right(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, right$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int32_t right
     * }
     */
    public static void right(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, right$OFFSET, fieldValue);
    }

    /**
     * bottom is the last field, so it ends at byte 16, which equals sizeof().
     */
    private static final long bottom$OFFSET = 12;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int32_t bottom
     * }
     */
    public static long bottom$offset() {
        return bottom$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int32_t bottom
     * }
     */
    public static int bottom(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_INT, bottom$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int32_t bottom
     * }
     */
    public static void bottom(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, bottom$OFFSET, fieldValue);
    }

    /**
     * {@snippet lang=c :
     * struct RECT {
     *     int32_t left;
     *     int32_t top;
     *     int32_t right;
     *     int32_t bottom;
     * }
     * }
     */
    public static long sizeof() { return $LAYOUT.byteSize(); }

    /**
     * {@snippet lang=c :
     * struct RECT {
     *     int32_t left;
     *     int32_t top;
     *     int32_t right;
     *     int32_t bottom;
     * }*
     * }
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate($LAYOUT);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        // Each element is 16 bytes, so index 2 covers bytes 32 to 47; an index past the end
        // throws.
        return array.asSlice(sizeof() * index, sizeof());
    }

    /**
     * {@snippet lang=c :
     * struct RECT {
     *     int32_t left;
     *     int32_t top;
     *     int32_t right;
     *     int32_t bottom;
     * }*
     * }
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        // Alignment 4 matches the int fields; for example, len 4 gives 64 bytes, and len 0 gives
        // an empty segment.
        return allocator.allocate(sizeof() * len, 4L);
    }

}
