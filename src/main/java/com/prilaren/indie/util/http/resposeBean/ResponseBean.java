package com.prilaren.indie.util.http.resposeBean;

/**
 * A request's outcome: a result code (see ResponseBase) and a message.
 */
public class ResponseBean {

    private final int resultCode;
    private final String msg;

    public ResponseBean(int resultCode, String msg) {
        this.resultCode = resultCode;
        this.msg = msg;
    }

    public int getResultCode() {
        return resultCode;
    }
}
