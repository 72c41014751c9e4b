/*
 * Runs a feedback chat session: a single shared instance holds the current question state, unsaved
 * outgoing messages, the keyword list and the scripted auto-reply data, hands saving and network
 * work to TalkRepository, and reports every outcome through TalkListener. start() must come first:
 * it creates the background HandlerThread, and on it loads the persisted question state, checks
 * the resolve timeout and loads local history, while keywords load at the same time. User text
 * goes out through sendTextMessage; when it contains a known keyword, the keyword replies are
 * fetched and buffered so that the next sendNextAutoReply shows them before the scripted replies.
 * askQuestion saves pending messages before sending the question, and release posts a state save
 * followed by the thread quit, so the state is written before the thread stops.
 */
package com.prilaren.feedback.message;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.prilaren.feedback.Constants;
import com.prilaren.feedback.http.response.AppAutoReply;
import com.prilaren.feedback.http.response.AppQuesTypeReply;
import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.http.response.AutoReplyResponse;
import com.prilaren.feedback.http.response.KeywordReply;
import com.prilaren.feedback.message.Message.ReplyFlag;
import com.prilaren.feedback.message.callback.AutoReplyCallback;
import com.prilaren.feedback.message.callback.CompletionCallback;
import com.prilaren.feedback.message.callback.HistoryCallback;
import com.prilaren.feedback.message.callback.KeywordCallback;
import com.prilaren.feedback.message.callback.KeywordListCallback;
import com.prilaren.feedback.message.callback.ReplyCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class TalkManager {
    //=========================常量=========================
    public static long askResolveTimeout = 3600 * 1000L;
    //=========================线程相关=========================
    private Handler handler;
    /**
     * Replaced by each start(); release() nulls it and quits the old thread through its own
     * handler.
     */
    private HandlerThread thread;
    /**
     * Messages added but not yet saved; flushPending snapshots and empties this list, and
     * release() discards what is left.
     */
    private LinkedList<Message> pendingMessages = new LinkedList<>();
    //=========================状态=========================
    private QuestionState questionState;
    /**
     * Filled by addKeywordReplies and emptied by drainKeywordReplies, both synchronized on this
     * instance.
     */
    private LinkedList<KeywordReply> keywordReplies;
    //=========================列表=========================
    private List<String> keywords;
    /**
     * Null until loadAutoReplies succeeds; showOptions dereferences it without a check.
     */
    private AutoReplyResponse autoReplyResponse;
    /**
     * Position of the next scripted auto-reply, clamped into range before use and copied into
     * questionState as lastReplyIndex whenever the state is saved.
     */
    private int replyIndex;
    //=========================监听器=========================
    private TalkListener listener;

    //=========================单例=========================

    private TalkManager() {
    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation builds the single instance exactly once.
     */
    private static class SingletonHolder {
        private static final TalkManager instance = new TalkManager();
    }

    public static TalkManager getInstance() {
        return SingletonHolder.instance;
    }

    //=========================基本方法=========================

    private void startThread() {
        // Quitting the previous thread keeps repeated start() calls from leaving old loopers
        // running.
        if (thread != null) {
            thread.quit();
        }
        thread = new HandlerThread("TalkThread");
        thread.start();
        // Every runnable posted to this handler runs one after another on the background thread.
        handler = new Handler(thread.getLooper());
    }

    //=========================初始化=========================

    public void start() {
        startThread();

        // The order matters: the timeout check reads the state that loadQuestionState has just
        // loaded, and loadHistoryMessages posts a further runnable, so the history is read after
        // this block finishes.
        handler.post(() -> {
            loadQuestionState();
            checkResolveTimeout();
            loadHistoryMessages();
        });

        // Not posted to the handler: the request starts on the calling thread, and its callback
        // sets keywords whenever the repository answers.
        loadKeywords();
    }

    //=========================消息=========================
    private void notifyMessage(Message msg) {
        List<Message> msgs = new ArrayList<>(1);
        msgs.add(msg);
        notifyMessages(msgs);
    }

    private void notifyMessages(List<Message> msgs) {
        if (listener != null) {
            listener.onMessagesReceived(msgs);
        }
    }

    /**
     * Wraps a single message so it takes the same batch path as addMessages.
     */
    private void addMessage(Message msg, boolean save) {
        List<Message> msgs = new ArrayList<>(1);
        msgs.add(msg);
        addMessages(msgs, save);
    }

    /**
     * With save false the messages are shown at once and marked showed, but they stay in
     * pendingMessages until a later flush saves them. With save true everything pending is
     * flushed, including earlier unsaved messages.
     */
    private void addMessages(List<Message> msgs, boolean save) {
        pendingMessages.addAll(msgs);
        if (!save) {
            notifyMessages(msgs);
            for (Message msg : msgs) {
                msg.setShowed(true);
            }
        } else {
            flushPending(null);
        }
    }

    private void flushPending(final CompletionCallback callback) {
        // The list is copied before it is cleared, so messages added while this save is in
        // progress go to the next flush.
        final List<Message> pending = new LinkedList<>(pendingMessages);
        pendingMessages.clear();

        TalkRepository.getInstance().saveMessages(pending, new CompletionCallback() {
            @Override
            public void onComplete(boolean resolved) {
                if (questionState != null && pending != null && pending.size() > 0) {
                    // The id of the last saved message becomes the round's newest id, which
                    // checkResolveTimeout later passes to restoreSession.
                    questionState.setBoutNewestMessageId(pending.get(pending.size() - 1).getMsgId());
                }

                if (callback != null) {
                    callback.onComplete(resolved);
                }

                if (listener == null) {
                    return;
                }

                // A resolved result replaces message display with onQuestionResolved. Otherwise
                // only messages that were not already shown by addMessages are announced, so
                // nothing is shown twice.
                if (resolved) {
                    listener.onQuestionResolved();
                } else {
                    for (Message msg : pending) {
                        if (!msg.isShowed()) {
                            notifyMessage(msg);
                        }
                    }
                }
            }
        });
    }
    //=========================本地方法=========================

    /**
     * @param keywords 匹配的关键字
     * @param callback 完成回调
     */
    private void fetchKeywordReplies(List<String> keywords, final CompletionCallback callback) {
        // Replies are buffered only when the repository's flag is false, and that same flag is
        // passed on to the callback as its resolved argument.
        TalkRepository.getInstance().requestKeywordReplies(keywords, new KeywordCallback() {
            @Override
            public void onResult(boolean toalive, List<KeywordReply> replies) {
                if (!toalive) {
                    addKeywordReplies(replies);
                }
                if (callback != null) {
                    callback.onComplete(toalive);
                }
            }
        });
    }

    /**
     * Needs questionState to be set (by start, askQuestion, markResolved or restoreSession),
     * because the qid is read without a check. With notify false the listener is left to the
     * caller, as the keyword path in sendTextMessage does.
     */
    private void sendToServer(final Message message, final CompletionCallback callback, final boolean notify) {
        message.setQid(questionState.getQid());

        TalkRepository.getInstance().sendMessage(message, new CompletionCallback() {
            @Override
            public void onComplete(boolean resolved) {
                if (questionState != null) {
                    questionState.setBoutNewestMessageId(message.getMsgId());
                }

                if (listener != null && notify) {
                    if (resolved) {
                        listener.onQuestionResolved();
                    } else {
                        listener.onMessageReceived(message);
                    }
                }

                if (callback != null) {
                    callback.onComplete(resolved);
                }
            }
        });
    }

    /**
     * Case-sensitive substring search that returns null, never an empty list, when nothing
     * matches. For example, keywords ["pay", "login"] and the text "login failed" give ["login"].
     */
    private List<String> matchKeywords(String message) {
        List<String> markedKeywords = null;
        if (message != null && keywords != null) {
            List<String> matService = new LinkedList<>();
            for (String keyword : keywords) {
                if (message.contains(keyword)) {
                    matService.add(keyword);
                }
            }
            if (matService.size() != 0) {
                markedKeywords = matService;
            }
        }
        return markedKeywords;
    }

    public void sendAutoReplyText(String text) {
        Message message = Message.createAutoReplyTextMessage(text);
        addMessage(message, true);
    }

    public void showOptions() {
        notifyMessage(Message.createOptionMessage(autoReplyResponse.questions));
    }

    /**
     * Finds the first type reply whose quesId equals the question's qid and inserts its content at
     * index 1 of the scripted list, so it follows the opening reply. Empty content stops the
     * search entirely rather than trying later entries.
     */
    private void addQuestionTypeReply(AppQuestion question) {
        if (question == null || autoReplyResponse == null || autoReplyResponse.autoReplaysIsNull() || autoReplyResponse.questionTypeRepliesIsNull()) {
            return;
        }
        List<AppAutoReply> autoReplys = autoReplyResponse.autoReplys;
        List<AppQuesTypeReply> appQuesTypeReplies = autoReplyResponse.appQuesTypeReplies;
        for (AppQuesTypeReply appQuesTypeReply : appQuesTypeReplies) {
            if (!appQuesTypeReply.getQuesId().equals(question.qid)) {
                continue;
            }
            String replayContent = appQuesTypeReply.getReplayContent(Constants.appVersion);
            if (TextUtils.isEmpty(replayContent)) {
                return;
            }
            AppAutoReply appAutoReply = new AppAutoReply();
            appAutoReply.eContent = replayContent;
            appAutoReply.cContent = replayContent;
            appAutoReply.isQuestionAutoReply = question.inviteFlag;
            autoReplys.add(1, appAutoReply);
            break;
        }
    }

    /**
     * Runs on the background thread and reads replyIndex when the runnable executes, not when it
     * is posted. Before start or after release the handler is null and nothing is saved.
     */
    private void saveQuestionStateAsync() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (questionState != null) {
                    questionState.setLastReplyIndex(replyIndex);
                    questionState.save();
                }
            }
        });
    }
    //=========================业务逻辑方法=========================

    /**
     * 设置自动回复消息监听
     */
    public void setListener(TalkListener listener) {
        this.listener = listener;
    }

    /**
     * 【提问】并将【问题】内容发送到服务器
     */
    public void askQuestion(final AppQuestion question, final CompletionCallback callback) {
        if (question == null) {
            return;
        }

        // Pending messages are saved first. If that save reports the question resolved, the
        // question is neither recorded nor sent.
        flushPending(new CompletionCallback() {
            @Override
            public void onComplete(boolean resolved) {
                if (resolved) {
                    return;
                }

                questionState = (questionState == null) ? new QuestionState() : questionState;
                questionState.setLastQuestion(question);
                // State values set in this class are STATE_UNTREATED here, STATE_YES in
                // restoreSession and STATE_NO in markResolved.
                questionState.setState(QuestionState.STATE_UNTREATED);

                // checkKeywords is false here, so sendTextMessage returns false and the next line
                // sets the ask time only when question.inviteFlag is true. Otherwise it stores -1,
                // which the timeout check skips.
                boolean alive = sendTextMessage(question.getContent(), false, callback);
                questionState.setAskResolveTime(alive || question.inviteFlag ? System.currentTimeMillis() : -1L);
                saveQuestionStateAsync();
            }
        });
        // This is outside the flush callback, so the type reply is inserted without waiting for
        // the flush result, even when the question ends up resolved.
        addQuestionTypeReply(question);
    }

    /**
     * 重置自动回复位置
     */
    public void resetAutoReply() {
        // Needs questionState to be set, since it is dereferenced without a check.
        replyIndex = 0;
        questionState.setLastReplyIndex(0);
        sendNextAutoReply();
    }

    /**
     * 发送自动回复的消息
     */
    public void sendNextAutoReply() {
        // With no scripted replies the listener gets onAutoRepliesFailed and replyIndex is left
        // unchanged.
        if (autoReplyResponse == null
            || autoReplyResponse.autoReplaysIsNull()
            || autoReplyResponse.autoReplys == null
            || autoReplyResponse.autoReplys.size() == 0) {
            if (listener != null) {
                listener.onAutoRepliesFailed();
            }
            return;
        }
        //先检查并发送关键字回复
        List<Message> keywordReplyMsgs = drainKeywordReplies();
        // Buffered keyword replies take priority and are shown alone; replyIndex does not advance,
        // so the scripted reply waits until the next call.
        if (keywordReplyMsgs != null) {
            notifyMessages(keywordReplyMsgs);
            return;
        }
        replyIndex = Math.max(0, replyIndex);
        // Clamped to the last entry: with 3 replies and replyIndex 5, index 2 is read and
        // replyIndex becomes 3, so after the end the last reply repeats on every call.
        replyIndex = Math.min(autoReplyResponse.autoReplys.size() - 1, replyIndex);
        AppAutoReply reply = autoReplyResponse.autoReplys.get(replyIndex++);
        Message message = Message.createAutoReplyTextMessage(reply.getReplyContent(), reply.isQuestionAutoReply ? ReplyFlag.REPLY_QUES : ReplyFlag.REPLY_DEF);
        List<Message> messages = new LinkedList<>();
        messages.add(message);

        // replyIndex 1 means entry 0 was just taken. It is shown unsaved and followed by the
        // question options; every later reply is saved through flushPending, which also saves that
        // first reply.
        if (replyIndex == 1) {//初次回复后下一条消息应是问题列表
            addMessages(messages, false);
            showOptions();
        } else {
            addMessages(messages, true);
        }
    }

    /**
     * 在此之前调用【开始提问】
     * 回复消息后自动匹配关键字，自动回复关键字消息的内容
     */
    public void sendUserText(String text) {
        sendTextMessage(text, true, null);
    }

    /**
     * Returns true only when a keyword matched. Only the no-keyword path hands the caller's
     * callback to sendToServer; on the keyword path the callback is not called, and the listener
     * is told after the keyword replies come back.
     */
    public boolean sendTextMessage(String text, boolean checkKeywords, final CompletionCallback callback) {
        final Message message = Message.createUserTextMessage(text);
        List<String> keywords = null;

        if (checkKeywords) {
            keywords = matchKeywords(message.getContent());
        }
        if (keywords == null) {
            sendToServer(message, callback, true);
            return false;
        }

        final List<String> finalKeywords = keywords;
        sendToServer(message, new CompletionCallback() {
            @Override
            public void onComplete(boolean resolved) {
                if (questionState != null) {
                    questionState.setBoutNewestMessageId(message.getMsgId());
                }

                // Shadows the send result: the listener's resolved or received choice below
                // follows the keyword fetch flag only.
                fetchKeywordReplies(finalKeywords, new CompletionCallback() {
                    @Override
                    public void onComplete(boolean resolved) {
                        if (listener == null) {
                            return;
                        }
                        if (resolved) {
                            listener.onQuestionResolved();
                        } else {
                            listener.onMessageReceived(message);
                        }
                    }
                });
            }
        }, false);

        return true;
    }

    /**
     * 是否已解决
     */
    public boolean isQuestionSolved() {
        return questionState != null && questionState.isSolved();
    }

    /**
     * False when there is no state; otherwise true when the recorded last reply id is at least
     * msgId, for example last reply 40 and msgId 40 gives true.
     */
    public boolean hasReplyAfter(long msgId) {
        return questionState != null && questionState.getLastReplyMsgId() >= msgId;
    }

    /**
     * Resetting askResolveTime to -1 makes checkResolveTimeout skip this question. Nothing is
     * persisted here; the state is saved later by saveQuestionStateAsync or release.
     */
    public void markResolved(long id) {
        if (questionState == null) {
            questionState = new QuestionState();
        }
        questionState.setLastReplyMsgId(id);
        questionState.setAskResolveTime(-1);
        questionState.setState(QuestionState.STATE_NO);
    }

    /**
     * Resets the session to STATE_YES with no question and the reply script back at index 0. A
     * negative lastMsgId, such as -1 when no round message was saved, skips the server restore,
     * and the listener hears nothing.
     */
    public void restoreSession(long lastMsgId) {
        if (questionState == null) {
            questionState = new QuestionState();
        }
        questionState.setLastQuestion(null);
        questionState.setState(QuestionState.STATE_YES);
        questionState.setLastReplyMsgId(lastMsgId);
        questionState.setLastReplyIndex(0);
        questionState.setBoutNewestMessageId(-1L);
        replyIndex = 0;
        if (lastMsgId < 0) {
            return;
        }

        // A successful restore gives onSessionRestored; a failed one is reported as
        // onQuestionResolved.
        TalkRepository.getInstance().requestRestore(lastMsgId, new ReplyCallback() {
            @Override
            public void onResult(boolean restored) {
                if (restored) {
                    if (listener != null) {
                        listener.onSessionRestored();
                    }
                } else {
                    if (listener != null) {
                        listener.onQuestionResolved();
                    }
                }
            }
        });
    }

    /**
     * Reads the last persisted row, which saveQuestionState keeps as the only one, or builds a
     * fresh state with lastReplyMsgId -1, and then restores replyIndex from it.
     */
    private void loadQuestionState() {
        questionState = DataSupport.findLast(QuestionState.class);
        if (questionState == null) {
            questionState = new QuestionState();
            questionState.setLastQuestion(null);
            questionState.setLastReplyMsgId(-1);
        } else {
            questionState.getLastQuestion();
        }
        replyIndex = questionState.getLastReplyIndex();
    }

    public void checkResolveTimeout() {
        if (questionState == null || questionState.getAskResolveTime() <= 0) {
            return;
        }
        // Example: an ask time of T and a current time of T + 3,600,001 ms give an elapsed time of
        // at least one hour, so the session is restored from the round's newest message id.
        if (System.currentTimeMillis() - questionState.getAskResolveTime() < askResolveTimeout) {
            return;
        }
        //问题超时未解决, 重置询问时机
        restoreSession(questionState.getBoutNewestMessageId());
    }

    private void loadHistoryMessages() {
        // Posted again to the background thread; the handler must be non-null, which holds when
        // this is called from start().
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Message> messages = TalkRepository.getInstance().loadLocalMessages();
                if (listener != null) {
                    listener.onPendingMessages(messages);
                }
            }
        });
    }

    public void loadAutoReplies() {
        TalkRepository.getInstance().loadAutoReplies(new AutoReplyCallback() {
            @Override
            public void onResult(boolean failed, AutoReplyResponse autoReplyResponse) {
                // On failure the previously loaded response is kept, and only the listener is
                // told.
                if (failed || autoReplyResponse == null) {
                    Log.e("TalkManager", "loadAutoReplayMessages: 自动回复消息列表获取失败，请检查:\n1.网络连接是否有效\n2.数据库中是否已经添加该应用的GzyName");
                    if (listener != null) {
                        listener.onAutoRepliesFailed();
                    }
                    return;
                }
                TalkManager.this.autoReplyResponse = autoReplyResponse;
                if (listener != null) {
                    listener.onAutoRepliesReady();
                }
            }
        });
    }

    public void loadMessagesAfter(final long msgId) {
        TalkRepository.getInstance().loadMessagesAfter(msgId, new HistoryCallback() {
            @Override
            public void onResult(boolean failed, boolean hasMore, List<Message> messages) {
                if (failed || messages == null) {
                    if (listener != null) {
                        listener.onHistoryFailed();
                    }
                    return;
                }
                if (listener != null) {
                    // The requested msgId is passed back so the listener can tell which page these
                    // messages belong to.
                    listener.onMessagesLoaded(msgId, messages);
                }
            }
        });
    }

    public void loadKeywords() {
        TalkRepository.getInstance().loadKeywords(new KeywordListCallback() {
            @Override
            public void onResult(boolean failed, List<String> keywords) {
                // Assigned even when failed is true; a null list makes matchKeywords match
                // nothing.
                TalkManager.this.keywords = keywords;
            }
        });
    }

    private synchronized void addKeywordReplies(List<KeywordReply> replies) {
        if (replies == null || replies.size() == 0) {
            return;
        }
        if (keywordReplies == null) {
            keywordReplies = new LinkedList<>();
        }
        keywordReplies.addAll(replies);
    }

    /**
     * Turns each buffered reply into a message that carries the server's msgId and a keyword flag.
     * The finally block empties the buffer even when conversion throws, so a failed batch is
     * dropped and null is returned.
     */
    private synchronized List<Message> drainKeywordReplies() {
        List<Message> keywordReplyMessages = null;
        if (keywordReplies == null || keywordReplies.size() == 0) {
            return null;
        }
        try {
            keywordReplyMessages = new LinkedList<>();
            for (KeywordReply kr : keywordReplies) {
                Message msg = Message.createAutoReplyTextMessage(kr.msg);
                msg.setMsgId(kr.msgId);
                msg.addKeywordFlag();
                keywordReplyMessages.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            keywordReplies.clear();
        }
        return keywordReplyMessages;
    }

    //=========================生命周期=========================

    public void release() {
        //移除监听
        clearListener();
        //释放消息
        pendingMessages.clear();
        //释放关键字列表
        keywords = null;
        //释放 handler / thread
        Handler temp = handler;
        // Nulling the handler and thread fields first makes later saveQuestionStateAsync calls
        // return early, while the two runnables below go to the old handler.
        handler = null;
        HandlerThread threadTemp = thread;
        thread = null;
        // If start() was never called there is nothing to save or quit.
        if (temp == null) {
            return;
        }
        // Both runnables share one looper and run in posting order, so the save finishes before
        // the quit runs.
        temp.post(new Runnable() {
            @Override
            public void run() {
                //存储问题状态
                saveQuestionState();
            }
        });
        temp.post(new Runnable() {
            @Override
            public void run() {
                //释放并移除HandlerThread
                if (threadTemp != null) {
                    threadTemp.quit();
                }
            }
        });
    }

    private void saveQuestionState() {
        // Deleting every row first leaves exactly one saved state, the one loadQuestionState reads
        // back with findLast.
        DataSupport.deleteAll(QuestionState.class);
        if (questionState != null) {
            questionState.clearSavedState();
            questionState.setLastReplyIndex(replyIndex);
            boolean save = questionState.save();
            Log.d("TalkManager", "saveQuestionState result=" + save);
        }
    }

    /**
     * 移除监听
     */
    private void clearListener() {
        listener = null;
    }

    /**
     * onMessagesReceived receives batches (unsaved auto-replies, options, keyword replies, flushed
     * messages), while onMessageReceived receives a single sent user message.
     */
    public interface TalkListener {

        void onMessagesReceived(List<Message> msgs);

        void onMessageReceived(Message msg);

        void onPendingMessages(List<Message> pendingMessages);

        void onQuestionResolved();

        void onAutoRepliesReady();

        void onAutoRepliesFailed();

        void onHistoryFailed();

        void onMessagesLoaded(long lastMsgId, List<Message> messages);

        void onSessionRestored();
    }

}
