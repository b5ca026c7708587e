/*
 * Sends group and conversation commands to an ImServer as alice and checks both the result codes
 * and how the group, conversation and user caches change. It also has the server push keeper
 * changes, silencing, kicks, password changes and retractions, and watches the client react. Each
 * test starts with alice, bob and carol registered with upper-case nicknames and alice signed in.
 * The local call helper waits for every callback and keeps its extra values, which is how
 * createGroup learns the new group id. Cache state that follows a push is awaited instead of
 * asserted at once.
 */
package cn.zensaro.biz.command;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.sendMessage;
import static com.qf.mayijingbang.TestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qf.mayijingbang.stub.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.model.GroupMemberInfo.Type;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.group.GroupInfoImpl;
import cn.zensaro.biz.protocol.ConnectionManager;

/** The group and conversation commands through the stand-in IM server, and the events it pushes. */
@RunWith(RobolectricTestRunner.class)
public class GroupCommandsTest {
    private ImServer server;
    private long alice, bob, carol;
    /**
     * Every callback that carries extra values overwrites this, so it must be read right after the
     * call that filled it.
     */
    private Object[] extras;

    @Before
    public void signInAlice() throws java.io.IOException {
        server = serve(new ImServer());
        for (String user : Arrays.asList("alice", "bob", "carol")) {
            RegisterOptionalUserInfo info = new RegisterOptionalUserInfo();
            // This gives the nicknames ALICE, BOB and CAROL; the retraction test relies on ALICE.
            info.setNickname(user.toUpperCase());
            assertEquals(0, call(cb -> JMessageClient.register(user, user + "-pw", info, cb)));
        }
        // The commands take uids and not names, so the uids are taken from the server.
        alice = server.uidOf("alice");
        bob = server.uidOf("bob");
        carol = server.uidOf("carol");
        assertEquals(0, login("alice", "alice-pw"));
    }

    @After
    public void stopServer() {
        JMessageClient.logout();
        server.stop();
    }

    @Test
    public void aCreatedGroupIsCachedWithItsOwnerAndCanBeRenamed() {
        long gid = createGroup();
        GroupInfoImpl group = GroupCache.getInstance().getGroupInfo(gid);
        assertEquals("team", group.getGroupName());
        // The creator is cached as the group's owner.
        assertEquals(Type.group_owner, group.getGroupMember(alice).getType());
        assertEquals(0, send(new GroupNameCommand(gid, "crew", id(), 5000)));
        // gid + 1 names no group and gets 899010, the same code an exit from a dissolved group
        // gets below.
        assertEquals(899010, send(new GroupNameCommand(gid + 1, "crew", id(), 5000)));
    }

    @Test
    public void membersAreAddedThenRemoved() {
        long gid = createGroup();
        assertEquals(0, send(new GroupMembersCommand(gid, Collections.singletonList(bob), "welcome", id(), 5000)));
        // A join time above zero shows that bob was written into the cached group.
        assertTrue(GroupCache.getInstance().getGroupInfo(gid).getGroupMember(bob).getJoinGroupTime() > 0);
        assertEquals(0, send(new GroupMemberAddCommand(1, gid, carol, 0, 0, null, id(), 5000)));
        assertNotNull(GroupCache.getInstance().getGroupInfo(gid).getGroupMember(carol));
        // Uid 999 was never registered. BatchDeleteRequest gets the same 803008 for it.
        assertEquals(803008, send(new AddMembersRequest(gid, Collections.singletonList(999L), id(), 5000)));

        // Removing alice, the owner, gives 899011, while removing bob succeeds.
        assertEquals(899011, send(new RemoveMembersRequest(gid, Collections.singletonList(alice), id(), 5000)));
        assertEquals(0, send(new RemoveMembersRequest(gid, Collections.singletonList(bob), id(), 5000)));
        // The removal notice is awaited before the cache is checked.
        await(() -> latestNotice(gid) == EventNotificationType.group_member_removed);
        assertNull(GroupCache.getInstance().getGroupInfo(gid).getGroupMember(bob));

        // An addition left to the owner: the client's approval always refuses it, and then it is gone.
        assertEquals(0, send(new GroupMemberAddCommand(7, gid, bob, 0, 1, null, id(), 5000)));
        assertEquals(0, send(new GroupApprovalCommand(Collections.singletonList(new GroupApprovalEvent(7)), id(), 5000)));
        // A second approval of the same event finds nothing and gives 899013.
        assertEquals(899013, send(new GroupApprovalCommand(Collections.singletonList(new GroupApprovalEvent(7)), id(), 5000)));
    }

    @Test
    public void anOwnerLeavingHandsTheGroupOverAndTheLastOneDissolvesIt() {
        long gid = createGroup();
        assertEquals(0, send(new GroupMembersCommand(gid, Collections.singletonList(bob), null, id(), 5000)));
        // bob is the only other member, and the assertion below expects the group to pass to him.
        assertEquals(0, send(new GroupExitCommand(gid, id(), 5000)));
        // Alice left: her cache knows the new owner and no longer the members.
        await(() -> GroupCache.getInstance().getGroupInfo(gid).getGroupMember(bob) == null);
        assertEquals(bob, GroupCache.getInstance().getGroupInfo(gid).getGroupOwner());

        long alone = createGroup();
        assertEquals(0, send(new GroupExitCommand(alone, id(), 5000)));
        // With alice the only member, her exit dissolves the group, shown by a group_dissolved
        // notice. A further exit then gets 899010.
        await(() -> latestNotice(alone) == EventNotificationType.group_dissolved);
        assertEquals(899010, send(new GroupExitCommand(alone, id(), 5000)));
    }

    @Test
    public void theOwnerMakesKeepersAndSilencesMembers() {
        long gid = createGroup();
        assertEquals(0, send(new GroupMembersCommand(gid, Collections.singletonList(bob), null, id(), 5000)));
        // These changes are made on the server and reach alice as pushes, so each resulting state
        // is awaited.
        server.groups().setKeepers(gid, true, bob);
        await(() -> GroupCache.getInstance().getGroupInfo(gid).getGroupMember(bob).getType() == Type.group_keeper);
        server.groups().setKeepers(gid, false, bob);
        await(() -> GroupCache.getInstance().getGroupInfo(gid).getGroupMember(bob).getType() == Type.group_member);

        server.groups().silence(gid, true, bob);
        await(() -> latestNotice(gid) == EventNotificationType.group_member_keep_silence);
        // keepSilence has no reader, so it is read by reflection.
        assertEquals(true, field(GroupCache.getInstance().getGroupInfo(gid).getGroupMember(bob), "keepSilence"));
        server.groups().silence(gid, false, bob);
        await(() -> latestNotice(gid) == EventNotificationType.group_member_keep_silence_cancel);
        assertEquals(false, field(GroupCache.getInstance().getGroupInfo(gid).getGroupMember(bob), "keepSilence"));
    }

    @Test
    public void aKickSignsTheUserOut() {
        server.kick("alice");
        // getMyInfo returning null shows that the client signed out after the push.
        await(() -> JMessageClient.getMyInfo() == null);
    }

    @Test
    public void aPasswordChangeSignsTheUserOut() {
        server.changePassword("alice", "new-pw");
        await(() -> JMessageClient.getMyInfo() == null);
    }

    @Test
    public void aRetractedMessageBecomesAPrompt() {
        long msgId = aliceSendsBob();
        // Bob's cache no longer knows Alice: the retraction fetches her first.
        UserInfoCache.getInstance().remove(alice, false);
        // Bob is signed in, so the retraction replaces the latest message in his conversation with
        // alice.
        server.retract(msgId);
        await(() -> latest() instanceof PromptContent);
        // The prompt is the sender's name and a hidden suffix.
        assertTrue(((PromptContent) latest()).getPromptText().startsWith("ALICE"));
    }

    @Test
    public void conversationCommandsChangeTheServerStateAndTheCaches() {
        aliceSendsBob();
        // Each conversation command succeeds once with 0. Repeated, it gets its own code (831001,
        // 840003, 833003), which shows that the server kept the first change.
        assertEquals(0, send(new ReadConversationCommand(alice, id(), 5000)));
        // The read is recorded in the cached UserInfo's flag field.
        assertEquals(true, field(UserInfoCache.getInstance().get(alice), "flag"));
        assertEquals(831001, send(new ReadConversationCommand(alice, id(), 5000)));
        assertEquals(0, send(new ClearUnreadCommand(alice, id(), 5000)));
        assertEquals(840003, send(new ClearUnreadCommand(alice, id(), 5000)));
        assertEquals(0, send(new MuteConversationCommand(alice, id(), 5000)));
        assertEquals(833003, send(new MuteConversationCommand(alice, id(), 5000)));
        assertEquals(0, send(new ConversationFlagRequest(alice, 1, id(), 5000)));
        assertEquals(0, send(new MessageRangeRequest(1, 5, id(), 5000)));
        // A range running from 5 back to 1 gives 899003, while 1 to 5 succeeds.
        assertEquals(899003, send(new MessageRangeRequest(5, 1, id(), 5000)));
        assertEquals(803008, send(new BatchDeleteRequest(Collections.singletonList(999L), id(), 5000)));
        assertEquals(0, send(new BatchDeleteRequest(Collections.singletonList(alice), id(), 5000)));
        // Deleting alice's conversation also drops her from the user cache.
        assertNull(UserInfoCache.getInstance().get(alice));
    }

    /** Alice sends Bob a text, then Bob signs in and gets it; answers the message's server id. */
    private long aliceSendsBob() {
        Message text = JMessageClient.createSingleTextMessage("bob", null, "hello");
        assertEquals(0, sendMessage(text));
        JMessageClient.logout();
        assertEquals(0, login("bob", "bob-pw"));
        await(() -> JMessageClient.getAllUnReadMsgCount() == 1);
        return text.getServerMessageId();
    }

    private static MessageContent latest() {
        return JMessageClient.getSingleConversation("alice", "").getLatestMessage().getContent();
    }

    private static EventNotificationType latestNotice(long gid) {
        ConversationImpl conversation = ConversationCache.getInstance().getGroupConversation(gid);
        // With no conversation or no message yet the result is null, which never equals a notice
        // type.
        Message notice = conversation == null ? null : conversation.getLatestMessage();
        // eventNotificationType has no getter, so it is read by reflection.
        return notice == null ? null : (EventNotificationType) field(notice.getContent(), "eventNotificationType");
    }

    private long createGroup() {
        assertEquals(0, send(new GroupCreateRequest("team", "", null, 0, 0, null, id(), 5000)));
        // The new group's id comes back as the first extra value of the create callback.
        return (Long) extras[0];
    }

    private static long id() {
        // Every command gets a fresh request id from ConnectionManager.
        return ConnectionManager.nextRequestId();
    }

    private int send(BaseCommand command) {
        return call(command::send);
    }

    private int login(String user, String password) {
        return call(cb -> JMessageClient.login(user, password, cb));
    }

    /** Runs the call and waits for its callback's code (delivered on the main looper); keeps its extra values. */
    private int call(Consumer<BasicCallback> call) {
        // Integer.MIN_VALUE marks that no answer has come yet. The wait ends once any code, 0
        // included, has been set.
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        call.accept(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code.set(responseCode);
            }

            @Override
            public void gotResult(int responseCode, String responseMessage, Object... args) {
                // extras is set before code, so the values are already in place when the wait sees
                // the code.
                extras = args;
                code.set(responseCode);
            }
        });
        await(() -> code.get() != Integer.MIN_VALUE);
        return code.get();
    }

    /** A field the IM layer keeps without a reader. */
    private static Object field(Object target, String name) {
        // Walks from the object's class up through its superclasses, since the field may be
        // declared in a parent. If no class has it, the loop ends in an AssertionError.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                // An access failure after setAccessible fails the test.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
