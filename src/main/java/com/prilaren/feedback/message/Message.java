/*
 * A chat message that LitePal stores as a row and Jackson maps to JSON, with factories for option,
 * auto-reply text, user text and ask messages. Each factory sets both the type enum and its
 * typeValue, and marks the sender through userMessage or msgTypeFlag. isAutoReply and
 * isUserMessage then classify a message from autoFlag, the extendMap flags, sender and user ids,
 * and msgTypeFlag; addKeywordFlag writes one of the flags isAutoReply reads.
 */
package com.prilaren.feedback.message;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.feedback.http.response.AppQuestion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class Message extends DataSupport {

    //旧客户端消息类型
    @Deprecated
    private int autoFlag;
    private boolean userMessage;//是否是用户自己发的消息
    private boolean showed;
    @Column(ignore = true)
    public static final int NORMAL_MESSAGE = 0;//普通消息
    @Column(ignore = true)
    public static final int AUTO_MESSAGE_FLAG = 1;//默认消息、自动回复消息

    //存放消息关联的问题列表，只有type为OPTION时才有这个字段
    private List<AppQuestion> questions;//消息类型：选择问题
    private String msgContent;
    private long msgId;
    /**
     * Stays -1 until set, so getRequestQidString yields qid--1 for a message with no question,
     * while qid 42 gives qid-42.
     */
    private long qid = -1;
    private long uid;//用户id
    private long senderId;//消息发送者id
    private long sendTime;
    private int boutEnd;//当前话题结束标记，0：不结束，1结束
    private Map<String, Integer> extendMap;//扩展字段，保留消息的奇葩参数
    private int hasMail;//是否填写了邮箱
    /**
     * getType derives the type from typeValue, while isAskType reads type directly, so the
     * factories and setType assign both to keep them in step.
     */
    private int typeValue;
    private MessageType type;
    /**
     * Neither stored nor serialized, so a message loaded from the database or from JSON is back at
     * REPLY_DEF. createAutoReplyTextMessage is where this class sets another value.
     */
    @JsonIgnore
    @Column(ignore = true)
    public ReplyFlag msgTypeFlag = ReplyFlag.REPLY_DEF;//消息类型标记：默认消息，问题自动回复消息，关键字自动回复消息

    @Column(ignore = true)
    public static final int EXTEND_MAP_YES_VALUE = 1;
    @Column(ignore = true)
    public static final String KEY_KEYWORD_FLAG = "kwReplyFlag";

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTimeCurMs() {
        sendTime = System.currentTimeMillis();
    }

    /**
     * Formats with the default locale's date-time style and time zone. A sendTime of 0, as left by
     * the option and ask factories, shows the epoch.
     */
    public String getFormatTime() {
        String str = SimpleDateFormat.getDateTimeInstance().format(new Date(sendTime));
        return str;
    }

    public String getRequestQidString() {
        return "qid-" + qid;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getContent() {
        return msgContent;
    }

    public void setContent(String content) {
        this.msgContent = content;
    }

    public List<AppQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<AppQuestion> questions) {
        this.questions = questions;
    }

    public long getQid() {
        return qid;
    }

    public void setQid(long qid) {
        this.qid = qid;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public int getAutoFlag() {
        return autoFlag;
    }

    public void setAutoFlag(int autoFlag) {
        this.autoFlag = autoFlag;
    }

    public int getHasMail() {
        return hasMail;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public int getBoutEnd() {
        return boutEnd;
    }

    public void setHasMail(int hasMail) {
        this.hasMail = hasMail;
    }

    public void setBoutEnd(int boutEnd) {
        this.boutEnd = boutEnd;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public Map getExtendMap() {
        return extendMap;
    }

    public void setExtendMap(Map extendMap) {
        this.extendMap = extendMap;
    }

    /**
     * Unlike the text factories, this leaves sendTime at 0 and content null; the questions list is
     * kept as passed.
     */
    @JsonIgnore
    public static Message createOptionMessage(final List<AppQuestion> questions) {
        Message message=new Message();
        message.type = MessageType.OPTION;
        message.typeValue = MessageType.OPTION.typeValue;
        message.questions=questions;
        return message;
    }

    @JsonIgnore
    public static Message createAutoReplyTextMessage(final String content) {
        return createAutoReplyTextMessage(content, ReplyFlag.REPLY_DEF);
    }

    /**
     * A replyType other than REPLY_DEF makes isAutoReply return false for this message, even
     * though senderId and uid are both 0.
     */
    @JsonIgnore
    public static Message createAutoReplyTextMessage(final String content, @NonNull final ReplyFlag replyType) {
        Message message=new Message();
        message.type = MessageType.TEXT;
        message.msgTypeFlag=replyType;
        message.typeValue = MessageType.TEXT.typeValue;
        message.msgContent=content;
        message.setSendTimeCurMs();
        return message;
    }

    @JsonIgnore
    public static Message createUserTextMessage(final String content) {
        Message message=new Message();
        message.type = MessageType.TEXT;
        message.typeValue = MessageType.TEXT.typeValue;
        message.msgContent=content;
        message.userMessage=true;
        message.setSendTimeCurMs();
        return message;
    }

    @JsonIgnore
    public static Message createAskMessage(){
        Message message=new Message();
        message.type = MessageType.ASK;
        message.typeValue = MessageType.ASK.typeValue;
        message.msgContent="";
        return message;
    }

    @JsonIgnore
    public boolean isAskType(){
        return type==MessageType.ASK;
    }

    /**
     * Checks run in order and the first match wins. A legacy message with autoFlag 1 and no
     * extendMap is an auto reply whatever its sender. Otherwise the result is false when
     * REPLY_QUES, REPLY_KW or kwReplyFlag holds 1, when the sender is someone other than the user,
     * or when msgTypeFlag is not the default. A plain createAutoReplyTextMessage result passes
     * every check and returns true, while a server message with senderId 7 and uid 3 returns
     * false.
     */
    @JsonIgnore
    public boolean isAutoReply() {
        if (autoFlag == AUTO_MESSAGE_FLAG && extendMap == null) {
            return true;
        }

        //拓展Map中有回复标志
        if (extendMap != null) {
            final Integer flag = extendMap.get(ReplyFlag.REPLY_QUES.name());
            if (flag != null && flag.intValue() == EXTEND_MAP_YES_VALUE) return false;

            final Integer flag2 = extendMap.get(ReplyFlag.REPLY_KW.name());
            if (flag2 != null && flag2.intValue() == EXTEND_MAP_YES_VALUE) return false;

            final Integer flag3 = extendMap.get(KEY_KEYWORD_FLAG);
            if (flag3 != null && flag3.intValue() == EXTEND_MAP_YES_VALUE) return false;
        }

        //发送者不是当前用户时不算自动回复
        if (senderId > 0 && senderId != uid) return false;

        if (msgTypeFlag!=ReplyFlag.REPLY_DEF) return false;

        return true;
    }

    /**
     * Creates the map on demand, so after this call extendMap is non-null: isAutoReply skips its
     * autoFlag shortcut and returns false at the kwReplyFlag check.
     */
    @JsonIgnore
    public void addKeywordFlag() {
        if (extendMap == null) {
            extendMap = new HashMap<>(2);
        }
        extendMap.put(KEY_KEYWORD_FLAG, EXTEND_MAP_YES_VALUE);
    }

    @JsonIgnore
    public boolean isTalkBoutEnd() {
        return boutEnd == 1;
    }

    @JsonIgnore
    public MessageType getType() {
        return MessageType.typeForInt(typeValue);
    }

    @JsonIgnore
    public void setType(MessageType type) {
        this.typeValue=MessageType.typeValueByType(type);
        this.type = type;
    }

    //是否为用户自己发送的消息
    @JsonIgnore
    public boolean isUserMessage() {
        // True when set by createUserTextMessage, or when a positive uid matches senderId, e.g.
        // uid 5 and senderId 5. With uid 0, only the flag counts.
        return userMessage||(uid>0&&uid==senderId);
    }

    @JsonIgnore
    public void setUserMessage(boolean userMessage) {
        this.userMessage = userMessage;
    }

    /**
     * The names of REPLY_QUES and REPLY_KW double as extendMap keys in isAutoReply.
     */
    public static enum ReplyFlag {
        REPLY_QUES, REPLY_KW, REPLY_DEF,
    }
}
