/*
 * Points the IM connection at a loopback ServerSocket that accepts the connection but never
 * answers, then checks that a command ends with 871201 through its callback.
 */
package cn.zensaro.biz.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.protocol.ConnectionManager;

@RunWith(RobolectricTestRunner.class)
public class BaseCommandTest {

    @After
    public void closeConnection() {
        // Config now names a port that closes when the test ends, so the connection manager is
        // reset after each test.
        ConnectionManager.reset();
    }

    @Test
    public void noReplyBeforeTheTimeoutGivesOnFailure() throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the single connection.
        try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            cn.zensaro.biz.Config.imHost = "127.0.0.1";
            cn.zensaro.biz.Config.imPort = silentServer.getLocalPort();
            final AtomicInteger code = new AtomicInteger();
            final CountDownLatch done = new CountDownLatch(1);

            // The last argument is the command's wait, 200 here against 5000 in other tests, which
            // is well inside the latch's five seconds.
            new GroupExitCommand(5, 1, 200).send(new BasicCallback(false) {
                @Override
                public void gotResult(int responseCode, String responseMessage) {
                    code.set(responseCode);
                    done.countDown();
                }
            });

            // The accepted socket stays open and silent through the wait, so the failure comes
            // from the missing reply and not from a closed connection.
            try (Socket accepted = silentServer.accept()) {
                assertTrue(done.await(5, TimeUnit.SECONDS));
                assertEquals(871201, code.get());
            }
        }
    }
}
