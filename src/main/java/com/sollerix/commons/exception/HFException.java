/*
 * Checked exception that carries an integer error code alongside the message and cause.
 * Constructors without a code leave it at ERROR_CODE_UNKNOWN (0). The negative codes are raised by
 * the network helpers: HttpProxy uses -10001 and -10002, and UdpProxy uses -10003 and -10004.
 * setErrorCode can change the code after construction.
 */
package com.sollerix.commons.exception;

public class HFException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 未知错误
     */
    public static final int ERROR_CODE_UNKNOWN = 0;
    
    /**
     * 地址错误
     */
    public static final int ERROR_CODE_MALFORMED_URL = -10001;

    /**
     * HTTP操作错误
     */
    public static final int ERROR_CODE_HTTP = -10002;
    
    /**
     * 发送UDP包错误
     */
    public static final int ERROR_CODE_SEND = -10003;
    
    /**
     * 接收UDP包错误
     */
    public static final int ERROR_CODE_RECEIVE = -10004;
    
    /**
     * Initialised here so that every constructor without a code reports 0.
     */
    private int errorCode = ERROR_CODE_UNKNOWN;

    public HFException() {
        super();
    }
    
    public HFException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public HFException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }
    
    public HFException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
    
    public HFException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }
    
    public HFException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public HFException(String detailMessage) {
        super(detailMessage);
    }
    
    public HFException(Throwable throwable) {
        super(throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
