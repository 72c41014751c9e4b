/*
 * A question offered to the user, parsed from JSON by the field-level @JsonProperty names and
 * stored by LitePal as a row. getContent picks its Chinese or English text by device language, and
 * QuestionState keeps the chosen question by qid.
 */
package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

import org.litepal.crud.DataSupport;

public class AppQuestion extends DataSupport {

    @JsonProperty("qid")
    public Long qid;
    @JsonProperty("appId")
    public Long appId;
    @JsonProperty("eQues")
    public String eQues;
    @JsonProperty("cQues")
    public String cQues;
    @JsonProperty("inviteFlag")
    public boolean inviteFlag;
    //无用的字段
    @JsonProperty("hasReply")
    private Integer hasReply;
    @JsonProperty("extend")
    private String extend;


    /**
     * Only the language code is checked, so zh-CN and zh-TW both get cQues and every other locale
     * gets eQues, even when that text is null.
     */
    @JsonIgnore
    public String getContent() {
        if (Locale.getDefault().getLanguage().equals("zh")) { //中文环境
            return cQues;
        } else {
            return eQues;
        }
    }

    public Long getQid() {
        return qid;
    }

    public void setQid(Long qid) {
        this.qid = qid;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String geteQues() {
        return eQues;
    }

    public void seteQues(String eQues) {
        this.eQues = eQues;
    }

    public String getcQues() {
        return cQues;
    }

    public void setcQues(String cQues) {
        this.cQues = cQues;
    }
}
