package system;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * {@snippet lang=c :
 * typedef struct _GUID {
 *     uint32_t Data1;
 *     uint16_t Data2;
 *     uint16_t Data3;
 *     uint8_t Data4[8];
 * } _GUID
 * }
 */
public class Guid {

    private Guid() {
        // Should not be called directly
    }

    /**
     * Field order and sizes must match the C struct, because the offsets below are fixed to it: 4
     * + 2 + 2 bytes, then 8 bytes, for 16 in total.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        ValueLayout.JAVA_INT.withName("Data1"),
        ValueLayout.JAVA_SHORT.withName("Data2"),
        ValueLayout.JAVA_SHORT.withName("Data3"),
        MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withName("Data4")
    );

    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }

    private static final long Data1$OFFSET = 0;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * uint32_t Data1
     * }
     */
    public static long Data1$offset() {
        return Data1$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * uint32_t Data1
     * }
     */
    public static int Data1(MemorySegment struct) {
        // Data1 is unsigned in C but read as a Java int, so values above 0x7FFFFFFF come back
        // negative; Integer.toUnsignedLong gives the unsigned value.
        return struct.get(ValueLayout.JAVA_INT, Data1$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * uint32_t Data1
     * }
     */
    public static void Data1(MemorySegment struct, int fieldValue) {
        struct.set(ValueLayout.JAVA_INT, Data1$OFFSET, fieldValue);
    }

    private static final long Data2$OFFSET = 4;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * uint16_t Data2
     * }
     */
    public static long Data2$offset() {
        return Data2$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * uint16_t Data2
     * }
     */
    public static short Data2(MemorySegment struct) {
        // Read as a signed short, so values above 0x7FFF come back negative; Short.toUnsignedInt
        // gives the unsigned value.
        return struct.get(ValueLayout.JAVA_SHORT, Data2$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * uint16_t Data2
     * }
     */
    public static void Data2(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, Data2$OFFSET, fieldValue);
    }

    private static final long Data3$OFFSET = 6;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * uint16_t Data3
     * }
     */
    public static long Data3$offset() {
        return Data3$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * uint16_t Data3
     * }
     */
    public static short Data3(MemorySegment struct) {
        return struct.get(ValueLayout.JAVA_SHORT, Data3$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * uint16_t Data3
     * }
     */
    public static void Data3(MemorySegment struct, short fieldValue) {
        struct.set(ValueLayout.JAVA_SHORT, Data3$OFFSET, fieldValue);
    }

    private static final long Data4$OFFSET = 8;

    /**
     * Offset for field:
     * {@snippet lang=c :
     * uint8_t Data4[8]
     * }
     */
    public static long Data4$offset() {
        return Data4$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * uint8_t Data4[8]
     * }
     */
    public static MemorySegment Data4(MemorySegment struct) {
        // Returns a view rather than a copy, so writes to the slice change the struct; alignment 1
        // suits single bytes.
        return struct.asSlice(Data4$OFFSET, 8L, 1L);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * uint8_t Data4[8]
     * }
     */
    public static void Data4(MemorySegment struct, MemorySegment fieldValue) {
        // Copies exactly 8 bytes from the start of fieldValue, and throws
        // IndexOutOfBoundsException if fieldValue is shorter.
        MemorySegment.copy(fieldValue, 0L, struct, Data4$OFFSET, 8L);
    }

    /**
     * {@snippet lang=c :
     * typedef struct _GUID {
     *     uint32_t Data1;
     *     uint16_t Data2;
     *     uint16_t Data3;
     *     uint8_t Data4[8];
     * } _GUID
     * }
     */
    public static long sizeof() { return $LAYOUT.byteSize(); }

    /**
     * {@snippet lang=c :
     * typedef struct _GUID {
     *     uint32_t Data1;
     *     uint16_t Data2;
     *     uint16_t Data3;
     *     uint8_t Data4[8];
     * } _GUID*
     * }
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate($LAYOUT);
    }

    public static MemorySegment elementAsSlice(MemorySegment array, long index) {
        // The byte offset is the index times 16, so index 2 covers bytes 32 to 47; an index past
        // the end throws.
        return array.asSlice(sizeof() * index, sizeof());
    }

    /**
     * {@snippet lang=c :
     * typedef struct _GUID {
     *     uint32_t Data1;
     *     uint16_t Data2;
     *     uint16_t Data3;
     *     uint8_t Data4[8];
     * } _GUID*
     * }
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        // Alignment 4 matches the int Data1 field; for example, len 3 gives 48 bytes, and len 0
        // gives an empty segment.
        return allocator.allocate(sizeof() * len, 4L);
    }

}
