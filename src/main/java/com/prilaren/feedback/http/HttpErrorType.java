/*
 * Names the kinds of failure an HTTP exchange can end in, from building parameters to the network.
 */
package com.prilaren.feedback.http;

public enum HttpErrorType {
    ParameterConstructError,
    ResponseParseError,

    RequestError,
    ResponseError,
    NetwordError,
}
