/*
 * Exception that carries an ApiResult. Every constructor passes through the last one, which uses
 * the result's composed message as the exception message and keeps the optional cause.
 */
package com.fenveria.lovequiz.util;

public class ApiException extends Exception {
    ApiResult result;

    public ApiException(int response, String message) {
        this(new ApiResult(response, message));
    }
    public ApiException(ApiResult res) {
        this(res, null);
    }
    public ApiException(int response, String message, Exception e) {
        this(new ApiResult(response, message), e);
    }
    public ApiException(ApiResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public ApiResult getResult() { return result; }
}
