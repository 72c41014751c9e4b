/*
 * Shared result constants: code 100 for success, 101 for error.
 */
package com.prilaren.indie.util.http.resposeBean;

public final class ResponseBase {

    public static final ResponseBean SUCCESS = new ResponseBean(100, "SUCCESS");
    public static final ResponseBean ERROR = new ResponseBean(101, "ERROR");
}
