// Replacement for xUtils 2.x (com.lidroid.xutils, not served by Maven Central): the error handed to
// RequestCallBack.onFailure. The code is the HTTP status for a bad reply, 0 for a network error.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int mExceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        mExceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public int getExceptionCode() {
        return mExceptionCode;
    }
}
