/*
 * Defines the SDK's own exception type, a subclass of HFException with negative error codes from
 * -20001 to -20029 for failures in device messaging and cloud calls. Callers such as
 * HeartBeat.start and HttpHelper.reqByHttpPost pick one of these constants and pass it, with a
 * message or cause, to a constructor. Every constructor hands its arguments unchanged to the
 * matching HFException constructor.
 */
package com.sollerix.iots.exception;

import com.sollerix.commons.exception.HFException;

public class HFIotsException extends HFException {
    
    private static final long serialVersionUID = 1L;

    /**
     * Codes run one apart, downward from -20001 to -20029, with no value repeated, so a code alone
     * identifies the failure.
     */
    public static final int ERR_SEND_CMD = -20001;
    public static final int ERR_RECV_CMD = -20002;
    /**
     * HttpHelper maps a malformed-URL failure to ERR_HTTP_SEND_CMD and any other HTTP failure to
     * ERR_HTTP_RECV_CMD.
     */
    public static final int ERR_HTTP_SEND_CMD = -20003;
    public static final int ERR_HTTP_RECV_CMD = -20004;
    public static final int ERR_AES = -20005;
    public static final int ERR_JSON_DECODE = -20006;
    public static final int ERR_COULD_NOT_ALIVE = -20007;
    public static final int ERR_BROADCAST_GET = -20008;
    public static final int ERR_USER_OFFLINE = -20009;
    public static final int ERR_GET_USER = -20010;
    public static final int ERR_SET_USER = -20011;
    public static final int ERR_CHANGE_PSWD = -20012;
    public static final int ERR_GET_PSWD = -20013;
    public static final int ERR_SET_KEYVALUE = -20014;
    public static final int ERR_GET_KEYVALUE = -20015;
    public static final int ERR_DELETE_KEYVALUE = -20016;
    public static final int ERR_SET_MODULE = -20017;
    public static final int ERR_GET_REMOTE_MODULEINFO = -20018;
    public static final int ERR_DELETE_MODULE = -20019;
    public static final int ERR_SET_MODULE_LOCCAL_INFO = -20020;
    public static final int ERR_SEND_LOCAL_MSG = -20021;
    public static final int ERR_SEND_SERVER_MSG = -20022;
    public static final int ERR_MODULE_RESPONSE_DATA = -20023;
    public static final int ERR_OUT_OF_GROUPS_BOUND = -20024;
    public static final int ERR_SMART_LINK = -20025;
    public static final int ERR_INVALID_PARAMS = -20026;
    public static final int ERR_GET_ALL_MODULES = -20027;
    /**
     * HeartBeat.start throws this code when it can't open or set up its UDP socket.
     */
    public static final int ERR_HEART_BEAT = -20028;
    public static final int ERR_GET_CAPTCHA = -20029;

    /**
     * Constructors without an errorCode leave the code to whatever the matching HFException
     * constructor sets.
     */
    public HFIotsException() {
        super();
    }

    public HFIotsException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public HFIotsException(int errorCode, String message) {
        super(errorCode, message);
    }

    public HFIotsException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public HFIotsException(int errorCode) {
        super(errorCode);
    }

    public HFIotsException(String message, Throwable cause) {
        super(message, cause);
    }

    public HFIotsException(String message) {
        super(message);
    }

    public HFIotsException(Throwable cause) {
        super(cause);
    }
}
