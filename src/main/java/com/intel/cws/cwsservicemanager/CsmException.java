/*
 * An unchecked exception that carries an integer cause code from the CAUSE_ constants, so callers
 * can tell kinds of error apart.
 */
package com.intel.cws.cwsservicemanager;

/**
 * The CsmException class is used to handle general error scenarios.
 *
 */
public class CsmException extends RuntimeException {
    private int mCsmCause=0;

    public static final int CAUSE_UNKNOWN = 0;
    public static final int CAUSE_NO_MODEM = 1;
    public static final int CAUSE_MODEM_DEAD = 2;
    public static final int CAUSE_MODEM_LOCK_FAILURE = 3;
    public static final int CAUSE_UNSUPPORTED_VALUE = 4;
    public static final int CAUSE_EMPTY_FILE = 5;
    public static final int CAUSE_EMPTY_ADDRESS = 6;
    public static final int CAUSE_EMPTY_CONTENT = 7;
    public static final int CAUSE_NULL_CSM = 8;

    /**
     * Leaves the cause at 0, which equals CAUSE_UNKNOWN.
     */
    public CsmException(String msg){
            super(msg);
    }

    public CsmException(String msg, int cause){
            super(msg);
            mCsmCause = cause;
    }

    public int getCsmCause() {
        return mCsmCause;
    }

}
