package windows.win32.foundation;

/**
 * WAIT_ABANDONED and WAIT_ABANDONED_0 are both 128, so a switch cannot use both as case labels.
 * WAIT_FAILED is stored as int -1, so compare it against an int result, not a widened long.
 */
public class WAIT_EVENT {

    /**
     * {@snippet lang=c :
     * #define WAIT_OBJECT_0 ( ( STATUS_WAIT_0 ) + 0 )
     * }
     */
    public static final int WAIT_OBJECT_0 = 0;
    /**
     * {@snippet lang=c :
     * #define WAIT_ABANDONED ( ( STATUS_ABANDONED_WAIT_0 ) + 0 )
     * }
     */
    public static final int WAIT_ABANDONED = 128;
    /**
     * {@snippet lang=c :
     * #define WAIT_ABANDONED_0 ( ( STATUS_ABANDONED_WAIT_0 ) + 0 )
     * }
     */
    public static final int WAIT_ABANDONED_0 = 128;
    /**
     * {@snippet lang=c :
     * #define WAIT_IO_COMPLETION 0x000000C0L
     * }
     */
    public static final int WAIT_IO_COMPLETION = 192;
    /**
     * {@snippet lang=c :
     * #define WAIT_TIMEOUT ( ( STATUS_TIMEOUT ) )
     * }
     */
    public static final int WAIT_TIMEOUT = 258;
    /**
     * {@snippet lang=c :
     * #define WAIT_FAILED ( ( DWORD ) 0xFFFFFFFF )
     * }
     */
    public static final int WAIT_FAILED = -1;

    /**
     * Holds constants only, so it is never instantiated.
     */
    private WAIT_EVENT() {
        // should not be used
    }

}
