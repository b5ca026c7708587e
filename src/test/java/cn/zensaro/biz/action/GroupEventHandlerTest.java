/*
 * Checks that a group event whose event id was already handled does not run again. The same reset
 * request, executed twice, clears the cached note name only the first time.
 */
package cn.zensaro.biz.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.group.UserEntity;
import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;

@RunWith(RobolectricTestRunner.class)
public class GroupEventHandlerTest {

    @Test
    public void eventWithAnIdAlreadyHandledIsSkipped() {
        UserEntity user = new UserEntity();
        user.setUserID(42);
        UserInfoCache.getInstance().put(user);
        UserInfoCache.getInstance().setName(42, "note");
        // event 6 resets the sender's cached name
        ActionRequest reset = ActionRequest.newBuilder().setEventType(6).setEventId(7).setFromUid(42).setCtime(1000).build();

        GroupEventFactory.create(reset).execute();
        assertEquals("", user.getNotename());

        // A new note set between the runs shows whether the second run of event id 7 changed
        // anything.
        UserInfoCache.getInstance().setName(42, "note again");
        GroupEventFactory.create(reset).execute();
        assertEquals("note again", user.getNotename());
    }
}
