/*
 * Holds the default reply for one app question in three text variants, with plain accessors for
 * JSON mapping and a chooser that picks the variant to show; @JsonIgnore keeps the chooser out of
 * that mapping.
 */
package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.feedback.AppVersion;

import java.util.Locale;

// app类型问题的默认答复
public class AppQuesTypeReply {

    private Long qtrId;
    private Long appId;
    private Long quesId;
    private String cnReply;
    private String gpReply;
    private String gpReplyCn;

    /**
     * VERSION_CN gets cnReply. Any other version, null included, falls to the device's default
     * language: a zh locale such as zh-CN or zh-TW gets gpReplyCn, and every other language gets
     * gpReply. The result is null when the chosen field was absent.
     */
    @JsonIgnore
    public String getReplayContent(AppVersion version) {
        if (version == AppVersion.VERSION_CN) {
            return cnReply;
        } else {
            if (Locale.getDefault().getLanguage().equals("zh")) {
                return gpReplyCn;
            }

            return gpReply;
        }
    }

    public Long getQtrId() {
        return qtrId;
    }

    public void setQtrId(Long qtrId) {
        this.qtrId = qtrId;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getQuesId() {
        return quesId;
    }

    public void setQuesId(Long quesId) {
        this.quesId = quesId;
    }

    public String getCnReply() {
        return cnReply;
    }

    public void setCnReply(String cnReply) {
        this.cnReply = cnReply;
    }

    public String getGpReply() {
        return gpReply;
    }

    public void setGpReply(String gpReply) {
        this.gpReply = gpReply;
    }

    public String getGpReplyCn() {
        return gpReplyCn;
    }

    public void setGpReplyCn(String gpReplyCn) {
        this.gpReplyCn = gpReplyCn;
    }
}
