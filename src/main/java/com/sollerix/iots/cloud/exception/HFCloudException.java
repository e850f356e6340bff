package com.sollerix.iots.cloud.exception;

import com.sollerix.commons.exception.HFException;

/**
 * 设备云接口抛出的异常类
 *
 */
public class HFCloudException extends HFException {


    /**
     * Fixed so the serialized form stays compatible across builds while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Constructs a new {@code HFCloudException} without detail
     * message and cause.
     */
    public HFCloudException() {
        super();
    }

    /**
     * Constructs a new {@code HFCloudException} with the
     * specified detail message and cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public HFCloudException(int errorCode, String detailMessage,
                      Throwable throwable) {
        super(errorCode, detailMessage, throwable);
    }

    /**
     * Constructs a new {@code HFCloudException} with the
     * specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public HFCloudException(int errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }

    /**
     * Constructs a new {@code HFCloudException} with the
     * specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public HFCloudException(int errorCode, Throwable throwable) {
        super(errorCode, throwable);
    }
    
    /**
     * Constructs a new {@code HFCloudException} with the
     * specified error code.
     *
     * @param errorCode the error code of this exception.
     */
    public HFCloudException(int errorCode) {
        // Used by the managers when only a code is known, such as an HttpProxy failure code or
        // ERROR_CODE_JSON_SYNTAX_ERROR.
        super(errorCode);
    }

    /**
     * Constructs a new {@code HFCloudException} with the
     * specified detail message and cause.
     *
     * @param detailMessage the detail message for this error.
     * @param throwable     the cause of this error.
     */
    public HFCloudException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code HFCloudException} with the specified
     * detail message.
     *
     * @param detailMessage the detail message for this error.
     */
    public HFCloudException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code HFCloudException} with the specified
     * cause.
     *
     * @param throwable the cause of this error.
     */
    public HFCloudException(Throwable throwable) {
        super(throwable);
    }
    
    /**
     * 公用的错误编码
     */
    public static final int ERROR_CODE_RECV_CMD_NULL_ERR 						= -31;
    /**
     * Common codes sit in -11..-17 and -30..-32. A server reply whose return code is not 1 is
     * rethrown with that code unchanged, so a caught code may be any value the server sends, not
     * only one of these constants.
     */
    public static final int ERROR_CODE_RECV_CMD_DECODE_ERR 					= -32;
    public static final int ERROR_CODE_PARAMETERS_OF_INPUT_ERROR 				= -30;
    public static final int ERROR_CODE_COMMOM_UNKNOWN_MESSAGE 					= -11;//无法识别的请求
    public static final int ERROR_CODE_COMMOM_PRIVILEGE_ILLEGAL 					= -12;//权限非法
    public static final int ERROR_CODE_COMMOM_SESSION_ID_ILLEGAL 				= -13;//SessionId非法
    public static final int ERROR_CODE_COMMOM_DATABASE_ACCESS_UNSUCCESSFUL 	= -14;//数据库的访问不成功
    public static final int ERROR_CODE_COMMOM_RUNTIME_GENERAL_EXCEPTION 		= -15;//程序运行时异常
    public static final int ERROR_CODE_COMMOM_MESSAGE_PATTERN_ILLEGAL 			= -16;//消息格式非法
    public static final int ERROR_CODE_COMMOM_MESSAGE_INPUT_ILLEGAL 			= -17;//消息中参数非法
    /**
     * Security模块错误编码
     */
    public static final int ERROR_CODE_SECURITY_PASSWORD_INVALID = -101;
    /**
     * Security codes run from -101 to -114. Keep new ones in this range and unique, since callers
     * compare the error code by value.
     */
    public static final int ERROR_CODE_SECURITY_PASSWORD_EMPTY = -102;
    public static final int ERROR_CODE_SECURITY_USER_NOT_EXIST = -103;
    public static final int ERROR_CODE_SECURITY_USER_ALREADY_EXIST = -104;
    public static final int ERROR_CODE_SECURITY_USER_EMAIL_ALREADY_USED = -105;
    public static final int ERROR_CODE_SECURITY_USER_PHONE_ALREADY_USED = -106;
    public static final int ERROR_CODE_SECURITY_USER_ID_CARD_ALREADY_USED = -107;
    public static final int ERROR_CODE_SECURITY_USER_NUMBER_THREDHOLD_ALARM = -108;
    public static final int ERROR_CODE_SECURITY_SEND_EMAIL_FAILED = -109;
    public static final int ERROR_CODE_SECURITY_SEND_SMS_FAILED = -110;
    public static final int ERROR_CODE_SECURITY_ACCOUNT_HAS_BEEN_ACTIVATED = -111;
    public static final int ERROR_CODE_SECURITY_ACTIVATIONCODE_ILLEGAL = -112;
    public static final int ERROR_CODE_SECURITY_ACCOUNT_HAS_NOT_BEEN_ACTIVATED = -113;
    public static final int ERROR_CODE_SECURITY_CAPTCHA_ILLEGAL = -114;
    /**
     * Management模块错误编码
     */
    public static final int ERROR_CODE_MANAGEMENT_MODULE_NUMBER_THREDHOLD_ALARM = -201;
    /**
     * Management codes run from -201 to -205.
     */
    public static final int ERROR_CODE_MANAGEMENT_MODULE_HAS_ALREADY_BEEN_ADDED = -202;
    public static final int ERROR_CODE_MANAGEMENT_MODULE_NOT_EXIST = -203;
    public static final int ERROR_CODE_MANAGEMENT_DATA_NOT_EXIST = -204;
    public static final int ERROR_CODE_MANAGEMENT_MODULE_GROUP_NOT_EXIST = -205;
    /**
     * EventHub模块错误编码
     */
    public static final int ERROR_CODE_MODULE_RESPONSE_TIMEOUT = -301;
    /**
     * EventHub codes run from -301 to -303.
     */
    public static final int ERROR_CODE_MODULE_NOT_ONLINE = -302;
    public static final int ERROR_CODE_MODULE_IS_NOT_IN_AN_ACCOUNT = -303;
	/**
	 * Raised locally by BaseCloudManager when a reply cannot be parsed as JSON; it does not come
	 * from a server return code.
	 */
	public static final int ERROR_CODE_JSON_SYNTAX_ERROR = -401;
}
