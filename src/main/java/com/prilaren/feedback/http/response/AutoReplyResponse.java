package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The auto-reply set for this app: the opening and follow-up replies, the questions offered as
 * options, and the default reply for each question type. autoReplys is kept as an ArrayList
 * because TalkManager inserts into it.
 */
public class AutoReplyResponse {
    @JsonProperty("questions")
    public List<AppQuestion> questions;
    @JsonProperty("autoReplys")
    public List<AppAutoReply> autoReplys;
    @JsonProperty("appQuesTypeReplies")
    public List<AppQuesTypeReply> appQuesTypeReplies;

    public boolean autoReplaysIsNull() {
        return autoReplys == null || autoReplys.isEmpty();
    }

    public boolean questionTypeRepliesIsNull() {
        return appQuesTypeReplies == null || appQuesTypeReplies.isEmpty();
    }
}
