package com.qf.mayijingbang.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import cn.zensaro.biz.net.proto.ImProtocol;
import cn.zensaro.biz.protocol.proto.ImProtos;

/**
 * Stands in for the IM server behind the embedded IM client layer (cn.zensaro, reached through JMessageClient),
 * which cannot be had. Two loopback ports, data in memory:
 * - a socket carrying frames of a 4-byte big-endian length and an ImProtocol.Envelope: each command gets a reply
 *   with its request_id and a Response code (cmd 1 login, cmd 47 send message; `commands` maps the numbers to their
 *   handlers); pushes (request_id 0) carry one-to-one messages to the online target, or wait until its next login;
 * - HTTP: POST /users (register), GET /users/{uid} (user info), POST /users/{uid}/avatar, POST /media (upload) and
 *   GET /media/{kind}/{n}.
 */
public class ImServer {

    /** Codes of the IM service: unknown user at login, wrong password, taken user name, no session, no target. */
    static final int USER_NOT_EXIST = 801003, WRONG_PASSWORD = 801004, USER_EXISTS = 898001, NO_SESSION = 800012,
            TARGET_NOT_EXIST = 803008, UNKNOWN_COMMAND = 800003, BAD_REQUEST = 899003;

    static class Account { long uid; String username, password, nickname, appkey = "", avatar, session; }

    interface Command { void handle(Connection connection, ImProtocol.Envelope request) throws IOException; }

    /** One client socket; account is set by its login. */
    final class Connection {
        final Socket socket;
        final DataOutputStream out;
        Account account;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void write(ImProtocol.Envelope envelope) throws IOException {
            byte[] bytes = envelope.toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        void reply(ImProtocol.Envelope request, int code, String message, MessageLite body) throws IOException {
            ImProtocol.Envelope.Builder reply = ImProtocol.Envelope.newBuilder().setCmd(request.getCmd())
                    .setVersion(request.getVersion()).setRequestId(request.getRequestId())
                    .setServerTime(System.currentTimeMillis()).setResponse(ImProtocol.Response.newBuilder().setCode(code)
                            .setMessage(ByteString.copyFromUtf8(message)));
            if (account != null) {
                reply.setUid(account.uid);
            }
            if (body != null) {
                reply.setBody(body.toByteString());
            }
            write(reply.build());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final Gson GSON = new Gson();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Account> byUid = new HashMap<>();
    private final Map<Long, Connection> online = new HashMap<>();
    private final Map<Long, List<ImProtocol.MessagePush>> offline = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<Connection> connections = new ArrayList<>();
    private final Map<Integer, Command> commands = new HashMap<>();
    private long nextUid = 10001, nextMessageId = 1, nextMedia = 1;
    private ServerSocket serverSocket;
    private HttpServer http;
    private ExecutorService pool;

    public ImServer() {
        commands.put(1, this::login);
        commands.put(47, this::sendMessage);
    }

    // ---------------------------------------------------------------- lifecycle

    public static void main(String[] args) throws IOException {
        ImServer server = new ImServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("IM server on 127.0.0.1: socket port " + server.port() + ", HTTP port " + server.httpPort());
    }

    public void start() throws IOException {
        start(0, 0);
    }

    public synchronized void start(int port, int httpPort) throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "im-server");
            t.setDaemon(true);
            return t;
        });
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handleHttp);
        http.start();
        final ServerSocket listening = serverSocket;
        pool.execute(() -> accept(listening));
    }

    /** Closes both ports and every client socket. */
    public synchronized void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : new ArrayList<>(connections)) {
            connection.close();
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- socket

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Connection connection = new Connection(listening.accept());
                synchronized (this) {
                    connections.add(connection);
                }
                pool.execute(() -> serve(connection));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Connection connection) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.socket.getInputStream()));
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                ImProtocol.Envelope request = ImProtocol.Envelope.parseFrom(frame);
                Command command = commands.get(request.getCmd());
                if (command == null) {
                    connection.reply(request, UNKNOWN_COMMAND, "unknown command " + request.getCmd(), null);
                } else {
                    command.handle(connection, request);
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                connections.remove(connection);
                if (connection.account != null) {
                    online.remove(connection.account.uid, connection);
                }
            }
            connection.close();
        }
    }

    /** cmd 1: signs the connection in, answers uid and session, then hands over the messages kept for the user. */
    private void login(Connection connection, ImProtocol.Envelope request) throws IOException {
        ImProtos.Login login = ImProtos.Login.parseFrom(request.getBody());
        List<ImProtocol.MessagePush> kept;
        synchronized (this) {
            Account account = accounts.get(login.getUsername().toStringUtf8());
            if (account == null) {
                connection.reply(request, USER_NOT_EXIST, "user not exist", null);
                return;
            }
            if (!account.password.equals(login.getPassword().toStringUtf8())) {
                connection.reply(request, WRONG_PASSWORD, "invalid password", null);
                return;
            }
            account.session = UUID.randomUUID().toString();
            account.appkey = request.getAppKey();
            if (connection.account != null) {
                online.remove(connection.account.uid, connection);
            }
            connection.account = account;
            online.put(account.uid, connection);
            connection.reply(request, 0, "", ImProtos.Login.newBuilder().setSession(account.session).build());
            kept = offline.remove(account.uid);
        }
        if (kept != null) {
            for (ImProtocol.MessagePush push : kept) {
                connection.write(push(push));
            }
        }
    }

    /**
     * cmd 47: the content is the message's JSON (targetType, targetID, content). A one-to-one message is relayed to
     * the target, online or later; the reply gives the server's message id and time.
     */
    private void sendMessage(Connection connection, ImProtocol.Envelope request) throws IOException {
        ImProtos.SendMessage send = ImProtos.SendMessage.parseFrom(request.getBody());
        Connection target;
        ImProtocol.MessagePush push;
        synchronized (this) {
            Account from = connection.account;
            if (from == null) {
                connection.reply(request, NO_SESSION, "not logged in", null);
                return;
            }
            JsonObject message = GSON.fromJson(send.getContent().toStringUtf8(), JsonObject.class);
            if (message == null || !message.has("content") || !"single".equals(string(message, "targetType"))) {
                connection.reply(request, BAD_REQUEST, "unsupported message", null);
                return;
            }
            Account to = accounts.get(string(message, "targetID"));
            if (to == null) {
                connection.reply(request, TARGET_NOT_EXIST, "target user not exist", null);
                return;
            }
            long ctime = System.currentTimeMillis();
            push = ImProtocol.MessagePush.newBuilder().setMsgId(nextMessageId++).setFromUsername(from.username)
                    .setFromAppkey(from.appkey).setFromUid(from.uid).setCtime(ctime)
                    .setContent(ByteString.copyFromUtf8(message.get("content").toString())).build();
            target = online.get(to.uid);
            if (target == null) {
                offline.computeIfAbsent(to.uid, uid -> new ArrayList<>()).add(push);
            }
            connection.reply(request, 0, "", ImProtos.SendMessage.newBuilder().setMsgId(push.getMsgId())
                    .setCtime(ctime).build());
        }
        if (target != null) {
            try {
                target.write(push(push));
            } catch (IOException e) {
                target.close();
            }
        }
    }

    private static ImProtocol.Envelope push(ImProtocol.MessagePush push) {
        return ImProtocol.Envelope.newBuilder().setServerTime(System.currentTimeMillis()).setMessage(push).build();
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        byte[] body;
        try (java.io.InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        synchronized (this) {
            if ("POST".equals(method) && path.length == 1 && path[0].equals("users")) {
                Account request = GSON.fromJson(new String(body, StandardCharsets.UTF_8), Account.class);
                if (request == null || isEmpty(request.username) || isEmpty(request.password)) {
                    answer(exchange, 200, result(BAD_REQUEST, "user name and password required"));
                } else if (accounts.containsKey(request.username)) {
                    answer(exchange, 200, result(USER_EXISTS, "user exist"));
                } else {
                    Account account = new Account();
                    account.uid = nextUid++;
                    account.username = request.username;
                    account.password = request.password;
                    account.nickname = request.nickname;
                    accounts.put(account.username, account);
                    byUid.put(account.uid, account);
                    answer(exchange, 200, result(0, ""));
                }
            } else if ("GET".equals(method) && path.length == 2 && path[0].equals("users") && byUid.containsKey(uid(path[1]))) {
                Account account = byUid.get(uid(path[1]));
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("uid", account.uid);
                info.put("username", account.username);
                info.put("nickname", account.nickname);
                info.put("appkey", account.appkey);
                info.put("avatar", account.avatar);
                answer(exchange, 200, GSON.toJson(info).getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && path.length == 3 && path[0].equals("users") && path[2].equals("avatar")) {
                Account account = byUid.get(uid(path[1]));
                JsonObject update = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                if (account == null || update == null || account.session == null
                        || !account.session.equals(string(update, "session"))) {
                    answer(exchange, 200, result(NO_SESSION, "not logged in"));
                } else if (!media.containsKey(string(update, "avatar"))) {
                    answer(exchange, 200, result(BAD_REQUEST, "no such media"));
                } else {
                    account.avatar = string(update, "avatar");
                    answer(exchange, 200, result(0, ""));
                }
            } else if ("POST".equals(method) && path.length == 1 && path[0].equals("media")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (!hasSession(query.get("session")) || isEmpty(query.get("kind"))) {
                    answer(exchange, 200, result(NO_SESSION, "not logged in"));
                } else {
                    String mediaId = query.get("kind") + "/" + nextMedia++;
                    media.put(mediaId, body);
                    CRC32 crc = new CRC32();
                    crc.update(body);
                    Map<String, Object> uploaded = new LinkedHashMap<>();
                    uploaded.put("mediaId", mediaId);
                    uploaded.put("crc32", crc.getValue());
                    answer(exchange, 200, GSON.toJson(uploaded).getBytes(StandardCharsets.UTF_8));
                }
            } else if ("GET".equals(method) && path.length == 3 && path[0].equals("media") && media.containsKey(path[1] + "/" + path[2])) {
                answer(exchange, 200, media.get(path[1] + "/" + path[2]));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        }
    }

    private boolean hasSession(String session) {
        for (Account account : accounts.values()) {
            if (session != null && session.equals(account.session)) {
                return true;
            }
        }
        return false;
    }

    private static long uid(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] result(int code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        return GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.length > 0 && body[0] == '{'
                ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
