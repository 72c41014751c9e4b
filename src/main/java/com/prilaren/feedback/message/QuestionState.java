/*
 * Stored progress on the question the user last picked: a reply counter, lastReplyMsgId and
 * boutNewestMessageId, a resolution state and askResolveTime. The chosen AppQuestion is not a
 * column: save writes it as its own row, and getLastQuestion reads the newest row back on demand.
 * getLastReplyIndex, isUntreated and getQid read the field directly, so on a freshly loaded
 * instance they see null until getLastQuestion or isSolved has run.
 */
package com.prilaren.feedback.message;

import android.util.Log;

import com.prilaren.feedback.http.response.AppQuestion;

import java.util.Objects;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

//每个用户存在一个或0个问题
public class QuestionState extends DataSupport {

    private int lastReplyIndex = 0;//回复计数
    private long lastReplyMsgId = -1;//回复数据（图片表单等）的消息id，这个消息id没有可显示的文本
    @Column(ignore = true) //标记这个字段不生成表字段
    private AppQuestion lastQuestion;//我们主动用于发给服务器解析问题的字段，当lastQuestion=null时 表示用户还没有点击问题
    @Column(ignore = true)
    public static final int STATE_UNTREATED = 0;
    @Column(ignore = true)
    public static final int STATE_YES = 1;
    @Column(ignore = true)
    public static final int STATE_NO = 2;

    private int state = STATE_UNTREATED;//是否已解决
    private long askResolveTime = -1;//最后一次提交回复的时间点

    private long boutNewestMessageId = -1;//当前话题的最新消息id

    public int getLastReplyIndex() {
        // 检查lastQuestion字段是否已经被重置了
        if (lastQuestion == null) return 0;

        return lastReplyIndex;
    }

    public void setLastReplyIndex(int lastReplyIndex) {
        this.lastReplyIndex = lastReplyIndex;
    }

    public boolean isLastQuestionResolved() {
        return false;
    }

    public void setLastQuestion(AppQuestion lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    /**
     * findLast with eager loading reads the newest AppQuestion row together with its associations.
     * The result is cached, while an empty table leaves the field null, so the next call queries
     * again.
     */
    public AppQuestion getLastQuestion() {
        if (lastQuestion == null) {
            lastQuestion = DataSupport.findLast(AppQuestion.class, true);
        }

        return lastQuestion;
    }

    public long getLastReplyMsgId() {
        return lastReplyMsgId;
    }

    public void setLastReplyMsgId(long lastReplyMsgId) {
        this.lastReplyMsgId = lastReplyMsgId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Loads the question first, so an empty table counts as solved; a stored question whose state
     * is STATE_NO or STATE_UNTREATED does not.
     */
    public boolean isSolved() {
        if (lastQuestion == null) getLastQuestion();
        return state == STATE_YES || lastQuestion == null;
    }

    public boolean isUntreated() {
        return state == STATE_UNTREATED && lastQuestion != null;
    }

    public long getQid() {
        return lastQuestion != null ? lastQuestion.qid : -1;
    }

    public long getAskResolveTime() {
        return askResolveTime;
    }

    public void setAskResolveTime(long askResolveTime) {
        this.askResolveTime = askResolveTime;
    }

    public long getBoutNewestMessageId() {
        return boutNewestMessageId;
    }

    public void setBoutNewestMessageId(long boutNewestMessageId) {
        this.boutNewestMessageId = boutNewestMessageId;
    }

    //维持主键的唯一性
    @Override
    public synchronized boolean save() {
        // When the newest stored AppQuestion has a different qid from lastQuestion, that row is
        // deleted and lastQuestion is inserted as new; with the same qid the row is left
        // untouched. A null lastQuestion deletes every AppQuestion row, so on an instance loaded
        // from the database call getLastQuestion before save.
        if (lastQuestion != null) {
            AppQuestion last = DataSupport.findLast(AppQuestion.class);
            if (last == null || !Objects.equals(last.qid, lastQuestion.qid)) {
                if (last != null) {
                    last.delete();
                }
                lastQuestion.clearSavedState(); // 设置id=0后才能使用save()方法
                Log.i("QuestionData", "lastquestion save=" + lastQuestion.save());
            }
        } else {
            DataSupport.deleteAll(AppQuestion.class);
        }

        return super.save();
    }

}
