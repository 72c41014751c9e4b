/*
 * Keeps the chat's messages in step between the local LitePal store and the feedback server. Each
 * public server method starts from baseRequest, adds its own fields and hands the JSON to post.
 * post encrypts the JSON, sends it through HttpCaller, then decrypts and parses the answer. The
 * method's lambda gets the parsed object, or null on any failure; it reads fields with defaults,
 * may save messages locally, then calls the caller's callback on HttpCaller's thread. The device
 * id is the one piece of shared state; it is looked up once and cached under a lock.
 */
package com.prilaren.feedback.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.prilaren.feedback.Constants;
import com.prilaren.feedback.http.DesUtil;
import com.prilaren.feedback.http.HttpCaller;
import com.prilaren.feedback.http.HttpErrorType;
import com.prilaren.feedback.http.response.AutoReplyResponse;
import com.prilaren.feedback.http.response.KeywordReply;
import com.prilaren.feedback.message.callback.AutoReplyCallback;
import com.prilaren.feedback.message.callback.CompletionCallback;
import com.prilaren.feedback.message.callback.HistoryCallback;
import com.prilaren.feedback.message.callback.KeywordCallback;
import com.prilaren.feedback.message.callback.KeywordListCallback;
import com.prilaren.feedback.message.callback.ReplyCallback;
import com.prilaren.utils.JsonUtil;
import com.prilaren.utils.SharedContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Where the chat's messages live: locally in the LitePal table of Message, remotely on the
 * feedback server at Constants.getServerUrl().
 * <p>
 * Every server call is a POST of one JSON object to serverUrl + path. The JSON is sent
 * DES-encrypted and Base64-encoded by DesUtil as a text/plain body, and the answer comes back
 * the same way. Each request carries appKey, deviceId (a random id kept in preferences),
 * version (AppVersion name) and lang (device language). A non-2xx status, a network failure or
 * an answer that does not decrypt/parse counts as failed.
 */
public class TalkRepository {
    private static final String TAG = "TalkRepository";

    /**
     * Each path is appended to getServerUrl() as is, with no separator added in between.
     */
    static final String PATH_SEND = "message/send";
    static final String PATH_SAVE = "message/save";
    static final String PATH_HISTORY = "message/history";
    static final String PATH_UNREAD = "message/unread";
    static final String PATH_KEYWORDS = "keyword/list";
    static final String PATH_KEYWORD_REPLIES = "keyword/replies";
    static final String PATH_AUTO_REPLIES = "autoReply/list";
    static final String PATH_RESTORE = "session/restore";

    /**
     * The device id is kept in this preferences file, so it stays the same across app restarts.
     */
    private static final String SP_NAME = "feedback_sp";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Filled on the first getDeviceId call and returned from then on.
     */
    private String deviceId;

    /**
     * Answer of one server call: the decrypted JSON object, or null when the call failed.
     */
    private interface Answer {
        void onAnswer(JSONObject json);
    }

    /**
     * Called only when the unread request succeeds.
     */
    public interface UnreadCountCallback {
        void onResult(int count);
    }

    private TalkRepository() {
    }

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance lazily; the JVM's class initialisation makes that safe across threads.
     */
    private static class SingletonHolder {
        private static final TalkRepository instance = new TalkRepository();
    }

    public static TalkRepository getInstance() {
        return SingletonHolder.instance;
    }

    //=========================本地=========================

    /**
     * All stored messages in the order they were saved.
     */
    public List<Message> loadLocalMessages() {
        // A failing query gives an empty list, so callers never receive null.
        List<Message> messages = null;
        try {
            messages = DataSupport.findAll(Message.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages == null ? new ArrayList<>() : messages;
    }

    /**
     * Each message is saved in its own try, so one failing message does not stop the rest from
     * being stored.
     */
    private void saveLocal(List<Message> messages) {
        for (Message message : messages) {
            try {
                message.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every stored message; with an empty store the result stays -1.
     */
    private long newestLocalMsgId() {
        long newest = -1;
        for (Message message : loadLocalMessages()) {
            newest = Math.max(newest, message.getMsgId());
        }
        return newest;
    }

    //=========================服务器=========================

    /**
     * Uploads client-made messages (auto replies) to path message/save with
     * {"messages":[{content, sendTime, qid, autoFlag, extendMap}]}; the answer
     * {"resolved":bool, "msgIds":[long]} gives each message its server id. The messages are then
     * stored locally, also when the upload failed.
     */
    public void saveMessages(final List<Message> messages, final CompletionCallback callback) {
        // No request is made for a null or empty list; the callback still gets false.
        if (messages == null || messages.isEmpty()) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }
        JSONObject body = baseRequest();
        try {
            JSONArray array = new JSONArray();
            for (Message message : messages) {
                array.put(messageJson(message));
            }
            body.put("messages", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(PATH_SAVE, body, json -> {
            boolean resolved = false;
            if (json != null) {
                resolved = json.optBoolean("resolved", false);
                JSONArray ids = json.optJSONArray("msgIds");
                // Ids are matched to messages by position and the loop stops at the shorter list.
                // With 3 messages and 2 ids, messages 0 and 1 get ids and message 2 keeps its old
                // msgId.
                for (int i = 0; ids != null && i < ids.length() && i < messages.size(); i++) {
                    messages.get(i).setMsgId(ids.optLong(i));
                }
            }
            // Runs also when json is null, so the messages are kept locally even if the upload
            // failed.
            saveLocal(messages);
            if (callback != null) {
                callback.onComplete(resolved);
            }
        });
    }

    /**
     * Sends the user's text to message/send with {qid, content, sendTime}; the answer
     * {"msgId":long, "uid":long, "resolved":bool} sets msgId, uid and senderId. The message is
     * stored locally, also when sending failed.
     */
    public void sendMessage(final Message message, final CompletionCallback callback) {
        JSONObject body = baseRequest();
        try {
            body.put("qid", message.getQid());
            body.put("content", message.getContent() == null ? "" : message.getContent());
            body.put("sendTime", message.getSendTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(PATH_SEND, body, json -> {
            boolean resolved = false;
            if (json != null) {
                // Without a msgId in the answer, the message keeps the id it already had.
                message.setMsgId(json.optLong("msgId", message.getMsgId()));
                long uid = json.optLong("uid", 0);
                // A uid is taken only when positive; a missing or zero uid leaves both uid and
                // senderId as they were.
                if (uid > 0) {
                    message.setUid(uid);
                    message.setSenderId(uid);
                }
                resolved = json.optBoolean("resolved", false);
            }
            List<Message> one = new ArrayList<>(1);
            one.add(message);
            saveLocal(one);
            if (callback != null) {
                callback.onComplete(resolved);
            }
        });
    }

    /**
     * keyword/replies with {"keywords":[...]}; answer {"toalive":bool,
     * "replies":[{"msg":..., "msgId":long}]}. A failure gives (false, null).
     */
    public void requestKeywordReplies(List<String> keywords, final KeywordCallback callback) {
        JSONObject body = baseRequest();
        try {
            // A null keyword list is sent as an empty array.
            body.put("keywords", new JSONArray(keywords == null ? new ArrayList<String>() : keywords));
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(PATH_KEYWORD_REPLIES, body, json -> {
            if (callback == null) {
                return;
            }
            // On failure the replies are null rather than an empty list, so callers must check for
            // null.
            if (json == null) {
                callback.onResult(false, null);
                return;
            }
            List<KeywordReply> replies = new ArrayList<>();
            JSONArray array = json.optJSONArray("replies");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Entries that are not objects are skipped; a missing msg becomes "" and a missing
                // msgId becomes 0.
                if (item == null) {
                    continue;
                }
                KeywordReply reply = new KeywordReply();
                reply.msg = item.optString("msg", "");
                reply.msgId = item.optLong("msgId");
                replies.add(reply);
            }
            callback.onResult(json.optBoolean("toalive", false), replies);
        });
    }

    /**
     * session/restore with {"lastMsgId":long}; answer {"restored":bool}. TalkManager has already
     * reset the local state to a fresh bout, so a failed call reports restored to keep that.
     */
    public void requestRestore(long lastMsgId, final ReplyCallback callback) {
        JSONObject body = baseRequest();
        try {
            body.put("lastMsgId", lastMsgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(PATH_RESTORE, body, json -> {
            if (callback != null) {
                // When the answer lacks the field, it also defaults to restored.
                callback.onResult(json == null || json.optBoolean("restored", true));
            }
        });
    }

    /**
     * autoReply/list with the base fields only; the answer is an AutoReplyResponse
     * {"questions":[AppQuestion], "autoReplys":[AppAutoReply], "appQuesTypeReplies":[...]}.
     */
    public void loadAutoReplies(final AutoReplyCallback callback) {
        post(PATH_AUTO_REPLIES, baseRequest(), json -> {
            if (callback == null) {
                return;
            }
            AutoReplyResponse response = null;
            if (json != null) {
                try {
                    // A parse failure leaves response null, which the callback receives as failed
                    // true.
                    response = JsonUtil.readValue(json.toString(), AutoReplyResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callback.onResult(response == null, response);
        });
    }

    /**
     * message/history with {"afterMsgId":long}; answer {"hasMore":bool, "messages":[Message]}.
     * Messages not yet stored (by msgId) are saved locally.
     */
    public void loadMessagesAfter(long msgId, final HistoryCallback callback) {
        JSONObject body = baseRequest();
        try {
            body.put("afterMsgId", msgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(PATH_HISTORY, body, json -> {
            // A failed call reports (failed true, hasMore false, null messages).
            if (json == null) {
                if (callback != null) {
                    callback.onResult(true, false, null);
                }
                return;
            }
            List<Message> messages = new ArrayList<>();
            try {
                JSONArray array = json.optJSONArray("messages");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // One entry that fails to parse fails the whole page, and nothing from it is
                    // saved.
                    messages.add(JsonUtil.readValue(array.getJSONObject(i).toString(), Message.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(true, false, null);
                }
                return;
            }
            // New messages are found by comparing msgId with every stored message. The callback
            // still gets the whole page, including messages that were already stored.
            Set<Long> stored = new HashSet<>();
            for (Message local : loadLocalMessages()) {
                stored.add(local.getMsgId());
            }
            List<Message> fresh = new ArrayList<>();
            for (Message message : messages) {
                if (!stored.contains(message.getMsgId())) {
                    fresh.add(message);
                }
            }
            saveLocal(fresh);
            if (callback != null) {
                callback.onResult(false, json.optBoolean("hasMore", false), messages);
            }
        });
    }

    /**
     * keyword/list with the base fields only; answer {"keywords":[string]}.
     */
    public void loadKeywords(final KeywordListCallback callback) {
        post(PATH_KEYWORDS, baseRequest(), json -> {
            if (callback == null) {
                return;
            }
            // Both a failed call and an answer without the keywords array report failed, with null
            // keywords.
            JSONArray array = json == null ? null : json.optJSONArray("keywords");
            if (array == null) {
                callback.onResult(true, null);
                return;
            }
            List<String> keywords = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String keyword = array.optString(i, "");
                // Empty strings are dropped.
                if (!TextUtils.isEmpty(keyword)) {
                    keywords.add(keyword);
                }
            }
            callback.onResult(false, keywords);
        });
    }

    /**
     * message/unread with {"afterMsgId": newest stored msgId}; answer {"count":int}. Nothing is
     * reported when the call fails.
     */
    public void requestUnreadCount(final UnreadCountCallback callback) {
        JSONObject body = baseRequest();
        try {
            // Asks for messages after the newest stored id; with an empty store it sends -1.
            body.put("afterMsgId", newestLocalMsgId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(PATH_UNREAD, body, json -> {
            // On failure the callback is not called, so the caller keeps whatever count it showed
            // before.
            if (json != null && callback != null) {
                callback.onResult(json.optInt("count", 0));
            }
        });
    }

    //=========================请求=========================

    private JSONObject baseRequest() {
        // A failure while putting fields stops the rest from being added, so the body may lack
        // later fields. A null appVersion is sent as "".
        JSONObject body = new JSONObject();
        try {
            body.put("appKey", Constants.getInstance().getAppKey());
            body.put("deviceId", getDeviceId());
            body.put("version", Constants.appVersion == null ? "" : Constants.appVersion.name());
            body.put("lang", Locale.getDefault().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    private JSONObject messageJson(Message message) throws Exception {
        JSONObject json = new JSONObject();
        json.put("content", message.getContent() == null ? "" : message.getContent());
        json.put("sendTime", message.getSendTime());
        json.put("qid", message.getQid());
        // autoFlag is one of Message's two flag constants, chosen by isAutoReply.
        json.put("autoFlag", message.isAutoReply() ? Message.AUTO_MESSAGE_FLAG : Message.NORMAL_MESSAGE);
        Map extendMap = message.getExtendMap();
        if (extendMap != null) {
            // The extend map becomes a nested object and is left out when null.
            json.put("extendMap", new JSONObject(extendMap));
        }
        return json;
    }

    private void post(String path, JSONObject body, final Answer answer) {
        String url = Constants.getInstance().getServerUrl() + path;
        // The body is encrypted before sending, and the answer is decrypted before parsing.
        HttpCaller.getInstance().post(url, DesUtil.encrypt(body.toString()), new HttpCaller.HttpCallback() {
            @Override
            public void onSuccess(String content) {
                JSONObject json = null;
                try {
                    // A decrypt or parse failure leaves json null, so the lambda sees it the same
                    // way as a network failure.
                    json = new JSONObject(DesUtil.decrypt(content));
                } catch (Exception e) {
                    Log.e(TAG, path + ": unreadable answer");
                }
                answer.onAnswer(json);
            }

            @Override
            public void onError(HttpErrorType errorType, String msg) {
                Log.e(TAG, path + ": " + errorType + " " + msg);
                // Every HttpCaller error reaches the lambda as a null answer; the error type is
                // only logged.
                answer.onAnswer(null);
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls cannot each create and store a different id.
     */
    private synchronized String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        Context context = SharedContext.context;
        // Without a context the random id is kept only in memory for this process, so the next
        // launch gets another one.
        if (context == null) {
            deviceId = UUID.randomUUID().toString();
            return deviceId;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        deviceId = sp.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes in the background; later calls read the cached field and do not read
            // preferences again.
            sp.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
