/*
 * Pairs a response code with readable text built from BillingClient.getResponseMessage. Code 0
 * alone counts as success; any other code is a failure.
 */
package com.fenveria.lovequiz.util;

public class ApiResult {
    int code;
    String message;

    public ApiResult(int code, String message) {
        this.code = code;
        // A null or blank message is replaced by the code's text. Otherwise that text is appended,
        // as in "timeout (response: <text for code>)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingClient.getResponseMessage(code);
        } else {
            this.message = message + " (response: " + BillingClient.getResponseMessage(code) + ")";
        }
    }

    public String getMessage() { return message; }
    public boolean isFailure() { return !isSuccess(); }
    public boolean isSuccess() { return code == 0; }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
