/*
 * Wires the chat screen to the TalkManager instance. onCreate registers it as listener and starts
 * it, onResume pulls newer messages, and onDestroy releases it. Listener callbacks append to an
 * in-memory MessageAdapter, which drops duplicates and scrolls to the end. Two flags hold back the
 * opening auto reply until the history and the reply set are both in and no question is open.
 * Option messages become tappable rows that feed the chosen question back through askQuestion.
 */
package com.prilaren.feedback;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.keyboard.KeyboardVisibilityListener;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.MessageType;
import com.prilaren.feedback.message.TalkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback chat. It shows the stored history, the auto replies with their question options,
 * the user's own texts and the replies fetched from the server, and sends what the user types.
 * TalkManager calls back on background threads, so every listener method hops to the UI thread.
 */
public class FeedbackActivity extends AppCompatActivity implements TalkManager.TalkListener {

    private RecyclerView messagesRv;
    private EditText inputEt;
    private final MessageAdapter adapter = new MessageAdapter();
    private TalkManager talkManager;
    /**
     * The opening reply waits for both the stored history (which comes after the question state
     * has loaded) and the auto-reply set; they arrive on different threads in either order.
     */
    private boolean historyShown;
    private boolean repliesReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        messagesRv = findViewById(R.id.rv_messages);
        inputEt = findViewById(R.id.et_input);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // Stacking from the end keeps a short chat pinned to the bottom of the list rather than
        // the top.
        layoutManager.setStackFromEnd(true);
        messagesRv.setLayoutManager(layoutManager);
        messagesRv.setAdapter(adapter);

        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_send).setOnClickListener(v -> sendInput());
        // Keeps the newest message in sight above the soft keyboard.
        new KeyboardVisibilityListener(messagesRv, new KeyboardVisibilityListener.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardShow(int keyHeight) {
                // The check avoids scrolling to position -1 when the list is still empty.
                if (adapter.getItemCount() > 0) {
                    messagesRv.scrollToPosition(adapter.getItemCount() - 1);
                }
            }

            @Override
            public void onKeyboardHide() {
            }
        });

        talkManager = TalkManager.getInstance();
        // The listener is set before start and loadAutoReplies, so this activity is registered
        // before either is asked for anything.
        talkManager.setListener(this);
        talkManager.start();
        talkManager.loadAutoReplies();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches replies that arrived since the newest message shown.
        if (talkManager != null) {
            // The list is usually still empty on the first resume, so -1 is passed then.
            talkManager.loadMessagesAfter(adapter.newestMsgId());
        }
    }

    @Override
    protected void onDestroy() {
        if (talkManager != null) {
            // The manager comes from getInstance, so it outlives the activity and is released
            // here, before super.onDestroy.
            talkManager.release();
        }
        super.onDestroy();
    }

    private void sendInput() {
        // Whitespace-only input trims to empty and is dropped. Otherwise the field is cleared and
        // the trimmed text is sent.
        String text = inputEt.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        inputEt.setText("");
        talkManager.sendUserText(text);
    }

    private void onQuestionChosen(AppQuestion question) {
        // Reached from the option rows built in onBindViewHolder; null goes in as askQuestion's
        // second argument.
        talkManager.askQuestion(question, null);
    }

    //=========================TalkListener=========================

    @Override
    public void onMessagesReceived(List<Message> msgs) {
        // Each callback posts to the UI thread, because the adapter list and notifyDataSetChanged
        // must only be touched there.
        runOnUiThread(() -> adapter.add(msgs));
    }

    /**
     * Each message the user sends (a text or a chosen question) is answered by the next auto
     * reply, or by the keyword replies it triggered.
     */
    @Override
    public void onMessageReceived(Message msg) {
        runOnUiThread(() -> {
            // add takes a list, so the single message is wrapped.
            List<Message> one = new ArrayList<>(1);
            one.add(msg);
            adapter.add(one);
            // Only a user message triggers sendNextAutoReply; any other message is just appended.
            if (msg.isUserMessage()) {
                talkManager.sendNextAutoReply();
            }
        });
    }

    @Override
    public void onPendingMessages(List<Message> pendingMessages) {
        runOnUiThread(() -> {
            adapter.add(pendingMessages);
            // Both flags are set on the UI thread, so they cannot race: whichever of this and
            // onAutoRepliesReady runs second sees both true.
            historyShown = true;
            openBoutIfIdle();
        });
    }

    @Override
    public void onQuestionResolved() {
        runOnUiThread(() -> {
            Toast.makeText(this, R.string.feedback_resolved, Toast.LENGTH_SHORT).show();
            // After a resolved question, the auto-reply sequence starts over.
            talkManager.resetAutoReply();
        });
    }

    /**
     * With no open question the chat starts over: the opening reply and the question list.
     */
    @Override
    public void onAutoRepliesReady() {
        runOnUiThread(() -> {
            repliesReady = true;
            openBoutIfIdle();
        });
    }

    private void openBoutIfIdle() {
        // isQuestionSolved is checked last, so with a question still open the chat goes on without
        // a new opening reply.
        if (historyShown && repliesReady && talkManager.isQuestionSolved()) {
            talkManager.resetAutoReply();
        }
    }

    @Override
    public void onAutoRepliesFailed() {
        runOnUiThread(() -> Toast.makeText(this, R.string.feedback_service_unreachable, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onHistoryFailed() {
    }

    @Override
    public void onMessagesLoaded(long lastMsgId, List<Message> messages) {
        // Messages already listed are dropped by the adapter's msgId check, so overlapping fetches
        // do not show twice.
        runOnUiThread(() -> adapter.add(messages));
    }

    @Override
    public void onSessionRestored() {
        runOnUiThread(() -> talkManager.resetAutoReply());
    }

    //=========================列表=========================

    private int dp(float value) {
        // Truncates rather than rounds, e.g. dp(10) at density 2.75 is 27.5 and becomes 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TEXT = 0;
        private static final int VIEW_OPTION = 1;

        /**
         * Only changed on the UI thread, through the runOnUiThread callbacks and the lifecycle
         * methods.
         */
        private final List<Message> messages = new ArrayList<>();

        /**
         * Appends in order; a message whose server id is already listed is skipped.
         */
        void add(List<Message> msgs) {
            if (msgs == null || msgs.isEmpty()) {
                return;
            }
            for (Message msg : msgs) {
                // Two checks: contains uses Message.equals, and a positive msgId catches a second
                // copy of a listed server message (e.g. id 42 already in row 3 is skipped). Ids of
                // 0 or less are never matched by id.
                if (msg == null || messages.contains(msg) || (msg.getMsgId() > 0 && indexOfMsgId(msg.getMsgId()) >= 0)) {
                    continue;
                }
                messages.add(msg);
            }
            // Every row is rebound, even when every incoming message was a duplicate.
            notifyDataSetChanged();
            if (!messages.isEmpty()) {
                messagesRv.scrollToPosition(messages.size() - 1);
            }
        }

        long newestMsgId() {
            // Starts at -1 so an empty list gives -1; e.g. ids 5, 0 and 12 give 12.
            long newest = -1;
            for (Message msg : messages) {
                newest = Math.max(newest, msg.getMsgId());
            }
            return newest;
        }

        private int indexOfMsgId(long msgId) {
            // A linear scan that returns the first row with that id, or -1.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgId() == msgId) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only OPTION messages get the option row; every other type is shown as a text bubble.
            return messages.get(position).getType() == MessageType.OPTION ? VIEW_OPTION : VIEW_TEXT;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is a padded FrameLayout with exactly one child, so onBindViewHolder can
            // fetch it at index 0 and place it with FrameLayout gravity.
            FrameLayout row = new FrameLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(dp(12), dp(4), dp(12), dp(4));
            View content;
            if (viewType == VIEW_OPTION) {
                LinearLayout options = new LinearLayout(parent.getContext());
                options.setOrientation(LinearLayout.VERTICAL);
                options.setBackgroundColor(Color.WHITE);
                content = options;
            } else {
                TextView text = new TextView(parent.getContext());
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                text.setPadding(dp(12), dp(8), dp(12), dp(8));
                // Caps a bubble at 280dp wide so long texts wrap instead of spanning the row.
                text.setMaxWidth(dp(280));
                text.setTextIsSelectable(true);
                content = text;
            }
            row.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Message msg = messages.get(position);
            View content = ((ViewGroup) holder.itemView).getChildAt(0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
            if (content instanceof TextView) {
                TextView text = (TextView) content;
                // User messages sit on the right in white on blue; all others sit on the left in
                // black on white.
                boolean mine = msg.isUserMessage();
                text.setText(msg.getContent());
                text.setTextColor(mine ? Color.WHITE : Color.BLACK);
                text.setBackgroundColor(mine ? Color.parseColor("#20BBF5") : Color.WHITE);
                params.gravity = mine ? Gravity.END : Gravity.START;
            } else {
                LinearLayout options = (LinearLayout) content;
                // A recycled option row still holds the previous message's options, so they are
                // cleared before refilling.
                options.removeAllViews();
                List<AppQuestion> questions = msg.getQuestions();
                if (questions != null) {
                    for (AppQuestion question : questions) {
                        TextView option = new TextView(options.getContext());
                        option.setText(question.getContent());
                        option.setTextColor(Color.parseColor("#20BBF5"));
                        option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        option.setPadding(dp(12), dp(10), dp(12), dp(10));
                        // Each loop pass has its own question variable, so every row's listener
                        // sends its own question.
                        option.setOnClickListener(v -> onQuestionChosen(question));
                        options.addView(option);
                    }
                }
                params.gravity = Gravity.START;
            }
            // The params are set again so the changed gravity takes effect on the next layout.
            content.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
