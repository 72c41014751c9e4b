/*
 * Checks that the feedback chat's LitePal tables keep what the chat needs across screens. It
 * covers saved messages, the option list of questions, and the single row holding the last asked
 * question. A FeedbackServer loaded from the JSON file is started once for the class, and a system
 * property points the app at it. Each test first empties the tables it reads, so row positions and
 * counts refer only to what that test saved.
 */
package com.prilaren.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilaren.feedback.http.response.AppQuestion;
import com.prilaren.feedback.message.Message;
import com.prilaren.feedback.message.MessageType;
import com.prilaren.feedback.message.QuestionState;
import com.prilaren.feedback.message.TalkRepository;
import com.prilaren.feedbackserver.FeedbackServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The feedback chat's local store (LitePal): the messages and the asked question outlive the screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /**
     * Shared by both tests and never reset between them. These tests rely on its data only through
     * TalkRepository's save path.
     */
    private static FeedbackServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedbackServer.start(new File("stubs/feedback/feedback_data.json"), 0);
        // Set before any repository call so requests made while saving go to this server.
        System.setProperty(Constants.PROPERTY_SERVER, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(Constants.PROPERTY_SERVER);
        server.stop();
    }

    @Test
    public void chatMessagesAndOfferedQuestionsAreStoredAndReadBack() throws Exception {
        // Empties the message table so the two messages saved next are at positions 0 and 1 of the
        // loaded list.
        DataSupport.deleteAll(Message.class);
        Message user = Message.createUserTextMessage("The export stops at 90%");
        Message reply = Message.createAutoReplyTextMessage("Thanks, we look into it");
        CountDownLatch saved = new CountDownLatch(1);
        // saveMessages completes through a callback, and the latch is counted down there so the
        // test can block until the save has finished.
        TalkRepository.getInstance().saveMessages(new ArrayList<>(Arrays.asList(user, reply)), resolved -> saved.countDown());
        // await returns false on timeout, which fails with the message "saved".
        assertTrue("saved", saved.await(10, TimeUnit.SECONDS));

        List<Message> stored = TalkRepository.getInstance().loadLocalMessages();
        assertEquals(2, stored.size());
        assertEquals("The export stops at 90%", stored.get(0).getContent());
        assertTrue(stored.get(0).isUserMessage());
        assertEquals(user.getSendTime(), stored.get(0).getSendTime());
        // The in-memory user message must hold a positive id after saving, and the stored copy
        // must carry the same id.
        assertTrue("server id kept", user.getMsgId() > 0 && stored.get(0).getMsgId() == user.getMsgId());
        assertEquals("Thanks, we look into it", stored.get(1).getContent());
        assertFalse(stored.get(1).isUserMessage());
        assertEquals(reply.getMsgId(), stored.get(1).getMsgId());
        assertEquals(MessageType.TEXT, stored.get(1).getType());

        // The option message is saved straight through LitePal, and save() returns false if the
        // row was not written.
        assertTrue(Message.createOptionMessage(Arrays.asList(question(7, "The export does not finish"),
                question(9, "There is no sound"))).save());
        // The second argument asks LitePal for an eager load, so the associated questions are read
        // in with the message.
        Message option = DataSupport.findLast(Message.class, true);
        assertEquals(MessageType.OPTION, option.getType());
        assertEquals(2, option.getQuestions().size());
        // The questions come back in the order given. The second one has qid 9.
        assertEquals(Long.valueOf(9), option.getQuestions().get(1).qid);
        assertEquals("There is no sound", option.getQuestions().get(1).eQues);
        // Three rows now: the two saved through the repository and the option message.
        assertEquals(3, TalkRepository.getInstance().loadLocalMessages().size());
    }

    /** As TalkManager.saveQuestionState saves it (delete all, then save anew) and loadQuestionState reads it. */
    @Test
    public void askedQuestionIsReplacedNotAddedAndGoesWithAClearedState() {
        // Both tables are emptied, so the counts checked later hold only rows written by this
        // test.
        DataSupport.deleteAll(QuestionState.class);
        DataSupport.deleteAll(AppQuestion.class);
        // One QuestionState object is reused across the rounds, as a long-lived state object would
        // be.
        QuestionState state = new QuestionState();
        for (AppQuestion asked : new AppQuestion[]{question(7, "The export does not finish"), question(9, "There is no sound")}) {
            // Each round deletes the stored row and clears the saved state before setting new
            // values. Without that, two saves would leave two rows.
            DataSupport.deleteAll(QuestionState.class);
            state.clearSavedState();
            state.setLastQuestion(asked);
            state.setLastReplyIndex(2);
            assertTrue(state.save());
        }
        // After the rounds for qid 7 and then qid 9, the remaining row holds the question from the
        // last round.
        QuestionState loaded = DataSupport.findLast(QuestionState.class);
        assertEquals(Long.valueOf(9), loaded.getLastQuestion().qid);
        assertEquals(2, loaded.getLastReplyIndex());
        // Only one AppQuestion row remains, so replacing the state also drops the question saved
        // with the earlier round.
        assertEquals(1, DataSupport.findAll(AppQuestion.class).size());
        assertEquals(1, DataSupport.findAll(QuestionState.class).size());

        DataSupport.deleteAll(QuestionState.class);
        state.clearSavedState();
        // Saving with no question models the state after a question is resolved.
        state.setLastQuestion(null);
        assertTrue(state.save());
        loaded = DataSupport.findLast(QuestionState.class);
        assertNull(loaded.getLastQuestion());
        // A state saved without a question must read back as solved.
        assertTrue(loaded.isSolved());
    }

    /**
     * Sets both text fields to the same text, since these tests only compare eQues.
     */
    private static AppQuestion question(long qid, String text) {
        AppQuestion question = new AppQuestion();
        question.qid = qid;
        question.eQues = text;
        question.cQues = text;
        return question;
    }
}
