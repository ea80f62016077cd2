package com.ibm.xml.xkms;

/**
 * Codes 1 to 6 are service outcomes, and 0 marks an unknown status.
 */
public interface XkmsResult {
    /** Represents the operation succeeded. */
    public static final int RESULT_SUCCESS      = 1;
    /** Represents no match was found by the service. */
    public static final int RESULT_NOMATCH      = 2;
    /** Represents the request was incomplete. */
    public static final int RESULT_INCOMPLETE   = 3;
    /** Represents an error has occured. */
    public static final int RESULT_FAILURE      = 4;
    /** Represents the client's request was valid but they also refused
     * service. */
    public static final int RESULT_REFUSED      = 5;
    /** Represents the request has been accepted for processing, but the
     * processing has not been completed. */
    public static final int RESULT_PENDING      = 6;

    /** Represents the status is unknown. */
    public static final int RESULT_UNKNOWN      = 0;

    /**
     * Returns the result code defined in the above constants.
     */
    public int getResult();

    /**
     * If an error has occured during the service, the related exception
     * object is returned.
     */
    public Exception getException();
}
