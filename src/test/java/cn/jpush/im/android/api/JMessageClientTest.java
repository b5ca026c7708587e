/*
 * Runs JMessageClient against a new ImServer for each test. It checks registration and login,
 * offline delivery of text and image messages, and the codes that sends and lookups end with when
 * the server is gone or refuses. The helpers always use the name plus "-pw" as the password. Each
 * test ends logged out, with the server stopped and the IM timeout back at 15000.
 */
package cn.jpush.im.android.api;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.call;
import static com.qf.mayijingbang.TestSupport.sendMessage;
import static com.qf.mayijingbang.TestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.qf.mayijingbang.stub.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.group.ChatRoomInfoImpl;

@RunWith(RobolectricTestRunner.class)
public class JMessageClientTest {
    private ImServer server;

    @Before
    public void startServer() throws Exception {
        server = serve(new ImServer());
    }

    @After
    public void stopServer() {
        // Logging out first keeps a signed-in state from carrying over into the next test.
        JMessageClient.logout();
        server.stop();
        // Restores the default, because one test lowers it to 300.
        Config.imTimeout = 15000;
    }

    @Test
    public void loginNeedsARegisteredUserAndItsPassword() {
        // Before registration the name is unknown and login gives 801003. After registration, a
        // wrong password gives 801004 instead.
        assertEquals(801003, login("alice"));
        assertEquals(0, register("alice", "Alice"));
        assertEquals(0, login("alice"));
        // The nickname comes from the RegisterOptionalUserInfo given at registration.
        assertEquals("Alice", JMessageClient.getMyInfo().getNickname());
        JMessageClient.logout();
        assertEquals(801004, call(cb -> JMessageClient.login("alice", "wrong", cb)));
    }

    @Test
    public void aTextReachesTheOfflineTargetAsAnUnreadConversation() {
        sendFromAliceToBob(() -> JMessageClient.createSingleTextMessage("bob", null, "hello"));

        // Bob is signed in by now, so this is his side of the conversation with alice.
        Conversation conversation = JMessageClient.getSingleConversation("alice", "");
        assertEquals("hello", ((TextContent) conversation.getLatestMessage().getContent()).getText());
        assertEquals("Alice", ((UserInfo) conversation.getTargetInfo()).getNickname());
        assertEquals(1, conversation.getUnReadMsgCnt());
        JMessageClient.enterSingleConversation("alice");
        // Entering the conversation marks its single message read, so the total drops from 1 to 0.
        assertEquals(0, JMessageClient.getAllUnReadMsgCount());
    }

    @Test
    public void anImageReachesTheTargetAsImageContent() throws Exception {
        File image = File.createTempFile("photo", ".png");
        // The content is arbitrary bytes; the test checks only that a media id comes back.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        sendFromAliceToBob(() -> {
            try {
                return JMessageClient.createSingleImageMessage("bob", null, image);
            } catch (java.io.FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });

        Message received = JMessageClient.getSingleConversation("alice", "").getLatestMessage();
        ImageContent content = (ImageContent) received.getContent();
        assertNotNull(content.getMediaID());
        // MediaDownloader's URL parts are hidden: the download ends with its own error code.
        assertEquals(871101, call(cb -> content.downloadOriginImage(received, new DownloadCompletionCallback() {
            @Override
            public void onComplete(int responseCode, String responseMessage, File file) {
                // Passes the download's code on to the callback that call waits for; the file
                // itself is not checked.
                cb.gotResult(responseCode, responseMessage);
            }
        })));
    }

    @Test
    public void aSendWithTheServerStoppedEndsInTheTimeoutCode() throws Exception {
        register("alice", "Alice");
        assertEquals(0, login("alice"));
        server.stop();
        Thread.sleep(300);
        // The timeout drops to 300 so the send gives up quickly. 871201 is the same code
        // BaseCommandTest expects for a command that gets no reply.
        Config.imTimeout = 300;
        Message text = JMessageClient.createSingleTextMessage("bob", null, "hello");
        assertEquals(871201, sendMessage(text));
    }

    @Test
    public void aChatRoomOwnerLookupTheServerRefusesEndsInItsCode() {
        register("alice", "Alice");
        assertEquals(0, login("alice"));
        // The stand-in keeps no chat rooms: the room-info request fails.
        assertEquals(871300, call(cb -> new ChatRoomInfoImpl(5).getOwnerInfo(new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo info) {
                // Passes the lookup's code on to the callback that call waits for.
                cb.gotResult(responseCode, responseMessage);
            }
        })));
    }

    /** Alice sends the message to Bob, who is offline, then Bob logs in and gets it. */
    private void sendFromAliceToBob(java.util.function.Supplier<Message> create) {
        register("alice", "Alice");
        register("bob", "Bob");
        assertEquals(0, login("alice"));
        // The message is created after alice has logged in.
        Message message = create.get();
        assertEquals(0, sendMessage(message));
        JMessageClient.logout();
        assertEquals(0, login("bob"));
        // Bob logs in only after the send, so the message arrives as his single unread one.
        await(() -> JMessageClient.getAllUnReadMsgCount() == 1);
    }

    private static int register(String user, String nickname) {
        RegisterOptionalUserInfo info = new RegisterOptionalUserInfo();
        info.setNickname(nickname);
        return call(cb -> JMessageClient.register(user, user + "-pw", info, cb));
    }

    private static int login(String user) {
        return call(cb -> JMessageClient.login(user, user + "-pw", cb));
    }
}
