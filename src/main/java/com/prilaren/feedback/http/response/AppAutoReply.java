package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

/**
 * One canned reply in English (eContent) and Chinese (cContent). isQuestionAutoReply marks the
 * replies that answer a chosen question rather than the default ones.
 */
public class AppAutoReply {
    @JsonProperty("eContent")
    public String eContent;
    @JsonProperty("cContent")
    public String cContent;
    @JsonProperty("isQuestionAutoReply")
    public boolean isQuestionAutoReply;

    public AppAutoReply() {
    }

    @JsonIgnore
    public String getReplyContent() {
        if (Locale.getDefault().getLanguage().equals("zh")) { //中文环境
            return cContent;
        } else {
            return eContent;
        }
    }
}
