/*
 * send registers the command and its reply parser under the request id, schedules a timeout, then
 * writes the envelope, connecting first if needed. Each socket gets a reader thread that answers
 * waiting commands inline and hands pushes to a single-thread executor. claim ensures each command
 * ends only once, through its reply, its timeout or a dropped connection. Shared state is static;
 * write, drop and reset synchronize on the class.
 */
package cn.zensaro.biz.protocol;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.action.GroupEventHandler;
import cn.zensaro.biz.action.GroupEventFactory;
import cn.zensaro.biz.command.BaseCommand;
import cn.zensaro.biz.command.Packet;
import cn.zensaro.biz.message.MessageManager;
import cn.zensaro.biz.net.proto.ImProtocol;
import cn.zensaro.common.log.Logger;

/**
 * The one socket to the IM server (Config.imHost, Config.imPort), opened on the first send.
 * Each frame is a 4-byte big-endian length and an ImProtocol.Envelope. A command's envelope carries its
 * requestId; the reply with the same request_id goes to the command waiting in requests. Envelopes with
 * request_id 0 are pushes: an event goes to GroupEventFactory, a message to MessageManager.
 */
public final class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getSimpleName();
    /**
     * In milliseconds, as Socket.connect expects.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Daemon threads don't keep the JVM alive; the timer, push and reader threads all take the TAG
     * name.
     */
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    };

    public static final Map<Long, BaseCommand> requests = new ConcurrentHashMap<>();
    /**
     * Each reply body is parsed with the same message type as its request body.
     */
    private static final Map<Long, Parser<? extends MessageLite>> replyParsers = new ConcurrentHashMap<>();
    /**
     * One thread runs every timeout, one after another.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    /**
     * A single thread keeps pushes in arrival order.
     */
    private static final ExecutorService pushes = Executors.newSingleThreadExecutor(DAEMON);
    private static final AtomicLong nextRequestId = new AtomicLong();
    private static Socket socket;
    private static DataOutputStream output;

    /** A request id for a new command. */
    public static long nextRequestId() {
        // incrementAndGet starts at 1, so 0, which receive reserves for pushes, is never issued.
        return nextRequestId.incrementAndGet();
    }

    public static void send(final BaseCommand command, Packet packet) {
        final long requestId = command.requestId;
        // Registered before the write, so a write failure reaches this command through drop and a
        // fast reply finds it waiting.
        requests.put(requestId, command);
        replyParsers.put(requestId, packet.getBody().getParserForType());
        // The timeout always fires; after a reply or a drop, claim returns false and nothing
        // happens.
        timer.schedule(() -> {
            if (claim(requestId, command)) {
                command.onFailure();
            }
        }, command.timeout, TimeUnit.MILLISECONDS);
        write(ImProtocol.Envelope.newBuilder().setCmd(packet.cmd).setVersion(packet.version).setRequestId(requestId)
                .setUid(packet.uid).setAppKey(packet.appKey).setBody(packet.getBody().toByteString()).build());
    }

    /** Closes the connection; the commands still waiting get onError. */
    public static synchronized void reset() {
        drop(socket, "connection reset");
    }

    /**
     * remove(key, value) is atomic, so only one caller wins. A reply at 9.9 s claims the command
     * first, and the 10 s timer then finds nothing.
     */
    private static boolean claim(long requestId, BaseCommand command) {
        if (requests.remove(requestId, command)) {
            replyParsers.remove(requestId);
            return true;
        }
        return false;
    }

    /**
     * Synchronized so that frames never interleave and only one socket is opened. Other writers
     * wait while a connect holds the lock for up to CONNECT_TIMEOUT.
     */
    private static synchronized void write(ImProtocol.Envelope envelope) {
        try {
            if (socket == null) {
                Socket connected = new Socket();
                try {
                    connected.connect(new InetSocketAddress(Config.imHost, Config.imPort), CONNECT_TIMEOUT);
                } catch (IOException e) {
                    // Unreachable server: the commands end with their timeout.
                    Logger.warn(TAG, e.toString());
                    return;
                }
                socket = connected;
                output = new DataOutputStream(new BufferedOutputStream(connected.getOutputStream()));
                // The reader captures its own socket, so a later drop from it cannot close a newer
                // connection.
                DAEMON.newThread(() -> read(connected)).start();
            }
            byte[] bytes = envelope.toByteArray();
            // writeInt is big-endian: a 37-byte envelope goes out as 00 00 00 25 followed by the
            // 37 bytes.
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            // Clears socket so that the next write reconnects.
            drop(socket, e.toString());
        }
    }

    private static synchronized void drop(Socket dropped, String desc) {
        // Ignores stale sockets; otherwise closes the current one and fails every command still
        // waiting.
        if (dropped != socket) {
            return;
        }
        if (dropped != null) {
            try {
                dropped.close();
            } catch (IOException e) {
                Logger.warn(TAG, e.toString());
            }
        }
        socket = null;
        output = null;
        // ConcurrentHashMap allows removal through claim during this iteration.
        for (Map.Entry<Long, BaseCommand> entry : requests.entrySet()) {
            if (claim(entry.getKey(), entry.getValue())) {
                entry.getValue().onError(desc);
            }
        }
    }

    private static void read(Socket connected) {
        try {
            DataInputStream input = new DataInputStream(new BufferedInputStream(connected.getInputStream()));
            while (true) {
                // readFully blocks until the whole frame arrives. End of stream throws
                // EOFException, which drops this socket.
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                receive(ImProtocol.Envelope.parseFrom(frame));
            }
        } catch (IOException e) {
            drop(connected, e.toString());
        }
    }

    private static void receive(final ImProtocol.Envelope envelope) {
        if (envelope.getServerTime() != 0) {
            CurrentUser.setPacketTime(envelope.getServerTime());
        }
        long requestId = envelope.getRequestId();
        if (requestId != 0) {
            BaseCommand command = requests.get(requestId);
            Parser<? extends MessageLite> parser = replyParsers.get(requestId);
            // The claim fails if the timeout or a drop has already ended the command.
            if (command == null || parser == null || !claim(requestId, command)) {
                Logger.warn(TAG, "reply to no waiting command: " + requestId);
                return;
            }
            try {
                Packet reply = new Packet(envelope.getCmd(), envelope.getVersion(), envelope.getUid(),
                        envelope.getAppKey(), parser.parseFrom(envelope.getBody()));
                reply.response = envelope.getResponse();
                command.handleResponse(reply);
            } catch (InvalidProtocolBufferException e) {
                // handleResponse is skipped; the command ends with onError instead.
                command.onError(e.toString());
            }
        } else if (envelope.hasEvent()) {
            // Pushes run off the reader thread, so slow handling cannot hold up replies. The
            // factory returns null for events it doesn't handle.
            pushes.execute(() -> {
                GroupEventHandler handler = GroupEventFactory.create(envelope.getEvent());
                if (handler != null) {
                    handler.execute();
                }
            });
        } else if (envelope.hasMessage()) {
            pushes.execute(() -> MessageManager.getInstance().receive(envelope.getMessage()));
        }
    }
}
