package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A server reply to a keyword found in the user's text, with the server's message id.
 */
public class KeywordReply {
    @JsonProperty("msg")
    public String msg;
    @JsonProperty("msgId")
    public long msgId;
}
