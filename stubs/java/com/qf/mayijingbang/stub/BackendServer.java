/*
 * Serves every route from one HttpServer context whose handler reads the body and then runs route
 * under the instance lock, so the in-memory maps, the lists and the shared nextId counter change
 * one request at a time. route parses the query string and any multipart parts, finds the caller
 * from the authorization header token, and dispatches on method plus path; handlers that need an
 * account go through need or viewer first. A Refusal thrown anywhere becomes a JSON {code, msg,
 * message} body, and any other exception becomes an HTTP 500. start must run before addUser,
 * wechatCode and the other helpers that build URLs from baseUrl.
 */
package com.qf.mayijingbang.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qf.mayijingbang.util.DecryptUtil;
import com.qf.mayijingbang.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's REST backend (AppConstants.baseUrl), which cannot be had: every endpoint of
 * network/ApiService, the web pages the tabs load (with buttons calling the `qifu` bridge), the article site
 * behind saveArticle and WeChat's OAuth endpoints (sns/oauth2/access_token, sns/userinfo), all on one loopback
 * HTTP server that keeps its data in memory. Parameters come in the query string (multipart calls add file
 * parts); SMS codes are logged instead of sent; signs use SignUtil, ciphered data DecryptUtil.
 */
public class BackendServer {

    private static final String[] SMS_SALTS = {"YOUR_SIGN_SALT", "SIGN_SECRET_PLACEHOLDER"};
    private static final String ARTICLE_APP_ID = "YOUR_APP_ID", ARTICLE_KEY = "YOUR_SIGN_KEY";
    private static final String PAY_APP_ID = "2021000000000001";
    private static final byte[] DEFAULT_AVATAR = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOwr99PEmIY1TCqYfhqAAANOX0QszVpOgAAAABJRU5ErkJggg==");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class User { int id, status = 1; String token, phone, password, nickname, gender = "", avatar, unionId, wxName = ""; }
    static class Task { int id, publisherId, remainder; String className, unitPrice, checkTextFlag, checkTextContent; }
    static class Proof { int taskId, userId; List<String> images; String text; long time = System.currentTimeMillis(); }
    static class Note { int id, userId; String title, content; long time = System.currentTimeMillis(); }
    static class Feedback { int id, userId; String taskId, flag, content, reply = ""; List<String> images; long time = System.currentTimeMillis(); }
    static class Appeal { int userId; String realName, idCard, content; List<String> images; }
    static class Chat { int from, to; String taskId, type, text; }
    static class Order { String id, money; int userId; }
    static class WxUser { String openid, unionid, nickname, headimgurl; }
    static class Part { String name, filename; byte[] data; }
    static class Reply { int status = 200; String type = "application/json; charset=utf-8"; byte[] body; }

    /** A refused request: the reply carries {code, msg}; auth refusals also set the HTTP status. */
    static class Refusal extends RuntimeException {
        final int code;
        Refusal(int code, String msg) { super(msg); this.code = code; }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Proof> proofs = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private final List<Appeal> appeals = new ArrayList<>();
    private final List<Chat> chats = new ArrayList<>();
    private final Map<Integer, List<String>> savedArticles = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, WxUser> wxUsers = new HashMap<>(), wxCodes = new HashMap<>(), wxTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private int versionCode, versionImportant;
    private String versionDesc = "", versionUrl = "";
    private KeyPair payKeys;
    private HttpServer server;
    private ExecutorService pool;

    // ---------------------------------------------------------------- lifecycle and test helpers

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        int publisher = s.addUser("13900000000", "123456", "任务发布者");
        s.addTask(publisher, "下载试玩", "1.50", 10, "");
        s.addTask(publisher, "关注公众号", "0.80", 5, "请填写关注后的昵称");
        System.out.println(s.baseUrl());
    }

    public void start() throws IOException { start(0); }

    public synchronized void start(int port) throws IOException {
        images.put("default.png", DEFAULT_AVATAR);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The SMS code last sent to this phone and not used yet, or null. */
    public synchronized String lastCode(String phone) { return smsCodes.get(phone); }

    /** The release the version check reports (versionCode 0 until set: no update). */
    public synchronized void setVersion(int code, String desc, String loadUrl, boolean important) {
        versionCode = code; versionDesc = desc; versionUrl = loadUrl; versionImportant = important ? 1 : 0;
    }

    /** A phone account (after start()); returns its user id. */
    public synchronized int addUser(String phone, String password, String nickname) {
        User u = newUser(nickname);
        u.phone = phone; u.password = password;
        return u.id;
    }

    /** Account status as login reports it (1 = normal, anything else sends the app to the feedback screen). */
    public synchronized void setStatus(int userId, int status) { users.get(userId).status = status; }

    /** A task open to proofs; checkTextContent non-empty means a text proof is required. Returns the task id. */
    public synchronized int addTask(int publisherId, String className, String unitPrice, int count, String checkTextContent) {
        Task t = new Task();
        t.id = nextId++; t.publisherId = publisherId; t.className = className; t.unitPrice = unitPrice;
        t.remainder = count; t.checkTextContent = checkTextContent; t.checkTextFlag = checkTextContent.isEmpty() ? "0" : "1";
        tasks.add(t);
        return t.id;
    }

    /** A notification for the user's push list. */
    public synchronized void addNotice(int userId, String title, String content) {
        Note n = new Note();
        n.id = nextId++; n.userId = userId; n.title = title; n.content = content;
        notes.add(n);
    }

    /** The service desk answers a feedback entry: the reply shows in feedback/message and as a notification. */
    public synchronized void replyFeedback(int feedbackId, String reply) {
        for (Feedback f : feedbacks) {
            if (f.id == feedbackId) { f.reply = reply; addNotice(f.userId, "意见反馈回复", reply); }
        }
    }

    /** The WeChat user `unionid` authorises the app: returns the one-time code the app trades for a token. */
    public synchronized String wechatCode(String unionid, String nickname) {
        WxUser w = wxUsers.computeIfAbsent(unionid, k -> new WxUser());
        w.unionid = unionid; w.openid = "o" + SignUtil.sign(unionid).substring(0, 16); w.nickname = nickname;
        w.headimgurl = baseUrl() + "/img/default.png";
        String code = token();
        wxCodes.put(code, w);
        return code;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Reply r;
        try {
            synchronized (this) { r = route(ex, body); }
        } catch (Refusal e) {
            r = json(result(e.code, e.getMessage()));
            if (e.code == 401 || e.code == 403) r.status = e.code;
        } catch (Exception e) {
            r = json(result(500, String.valueOf(e)));
            r.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    private Reply route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        List<Part> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String token = ex.getRequestHeaders().getFirst("authorization");
        User me = users.values().stream().filter(u -> u.token.equals(token)).findFirst().orElse(null);
        if (path.startsWith("/img/")) return image(path.substring(5));
        if (path.startsWith("/api/third/article/") && !path.endsWith("/save/article")) return articlePage(path, q);
        switch (ex.getRequestMethod() + " " + path) {
            case "POST /api/check/user/phone": return checkPhone(q);
            case "POST /app/sms/sendSecurityCode": return sendSms(q);
            case "POST /app/user/register": return register(q);
            case "POST /app/user/login": return login(q);
            case "POST /api/change/password": return changePassword(q);
            case "POST /app/user/thirdPartyLogin": return thirdPartyLogin(q);
            case "POST /app/user/thirdPartyBindPhone": return bindPhone(q);
            case "POST /app/user/info/update": return updateInfo(need(me, q, "userId"), q, parts);
            case "POST /app/home/app/version/check": return version();
            case "POST /app/home/push/list": return pushList(need(me, q, "userId"), q);
            case "POST /app/user/feedback": return feedback(need(me, q, "userId"), q, parts);
            case "POST /api/user/feedback/message": return feedbackMessages(need(me, q, "userId"), q);
            case "POST /app/user/appeal": return appeal(need(me, q, "userId"), q, parts);
            case "POST /app/task/submitTask": return submitTask(need(me, q, "user_id"), q, parts);
            case "POST /app/task/tasktalkstate": return talkState(need(me, q, "userId"), q);
            case "POST /app/user/savemessage": return saveMessage(need(me, q, "fromUserid"), q);
            case "POST /app/pay/getOrderMoney": return orderMoney(need(me, q, "userId"), q);
            case "POST /app/pay/appCreateAliPayOrder": return createAliPayOrder(need(me, q, "userId"), q);
            case "POST /api/third/article/save/article": return saveArticle(q);
            case "GET /sns/oauth2/access_token": return wxAccessToken(q);
            case "GET /sns/userinfo": return wxUserInfo(q);
            case "GET /app/home/index": return homePage(viewer(me));
            case "GET /app/home/p/find": return findPage(viewer(me));
            case "GET /app/home/p/campaignJd": return campaignPage(viewer(me));
            case "GET /appRouter/toPersonalCenter": return personalPage(viewer(me));
            case "GET /app/home/p/first/show": viewer(me); return html("使用指引", "<p>完成任务并上传凭证即可获得奖励；遇到问题可在个人中心反馈。</p>");
            default: Reply r = json(result(404, "no such endpoint")); r.status = 404; return r;
        }
    }

    /** The caller's account; refuses a missing or unknown token, and a user id parameter naming someone else. */
    private static User need(User me, Map<String, String> q, String idParam) {
        if (me == null) throw new Refusal(401, "请先登录");
        if (q.containsKey(idParam) && !q.get(idParam).equals(String.valueOf(me.id))) throw new Refusal(403, "无权操作");
        return me;
    }

    // ---------------------------------------------------------------- accounts

    private Reply checkPhone(Map<String, String> q) {
        return json(byPhone(req(q, "phone")) == null ? result(200, "手机号可用") : result(9, "手机号已注册"));
    }

    private Reply sendSms(Map<String, String> q) {
        String phone = req(q, "phone"), time = req(q, "timestamp"), sign = req(q, "sign");
        boolean signed = false;
        for (String salt : SMS_SALTS) signed |= SignUtil.sign(phone + salt + time).equals(sign);
        if (!signed) throw new Refusal(400, "签名错误");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return json(result(200, "发送成功"));
    }

    private void useCode(String phone, String code) {
        if (!code.equals(smsCodes.get(phone))) throw new Refusal(400, "验证码错误");
        smsCodes.remove(phone);
    }

    private Reply register(Map<String, String> q) {
        String phone = req(q, "phone"), name = req(q, "userName"), code = req(q, "securityCode"), pwd = password(q);
        if (byPhone(phone) != null) throw new Refusal(9, "手机号已注册");
        String invite = q.getOrDefault("shareUserId", "");
        if (!invite.isEmpty() && user(invite) == null) throw new Refusal(400, "邀请码无效");
        useCode(phone, code);
        User u = newUser(name);
        u.phone = phone; u.password = pwd;
        addNotice(u.id, "注册成功", "欢迎加入，" + name);
        return json(result(200, "注册成功", "data", map("token", u.token, "userId", u.id, "userImg", u.avatar)));
    }

    private Reply login(Map<String, String> q) {
        User u = byPhone(req(q, "phone"));
        if (u == null || u.password == null || !u.password.equals(req(q, "password"))) throw new Refusal(400, "手机号或密码错误");
        return json(result(200, "登录成功", "data", map("token", u.token, "userId", u.id, "status", u.status)));
    }

    private Reply changePassword(Map<String, String> q) {
        String phone = req(q, "phone"), code = req(q, "code"), pwd = password(q);
        User u = byPhone(phone);
        if (u == null) throw new Refusal(400, "该手机号未注册");
        useCode(phone, code);
        u.password = pwd;
        return json(result(200, "密码已修改"));
    }

    private Reply thirdPartyLogin(Map<String, String> q) {
        String unionId = req(q, "unionId");
        User u = byUnionId(unionId);
        if (u == null) {
            String nickname = q.getOrDefault("nickname", "");
            u = newUser(nickname.isEmpty() ? "微信用户" : nickname);
            u.unionId = unionId; u.wxName = nickname;
            if (!q.getOrDefault("headUrl", "").isEmpty()) u.avatar = q.get("headUrl");
        }
        return json(result(200, "登录成功", "data", thirdParty(u)));
    }

    /** Binds a phone to the WeChat account `unionId`; a phone account without WeChat absorbs that account. */
    private Reply bindPhone(Map<String, String> q) {
        String unionId = req(q, "unionId"), phone = req(q, "phone"), code = req(q, "securityCode");
        User w = byUnionId(unionId), p = byPhone(phone);
        if (w == null) throw new Refusal(400, "请先微信登录");
        if (w.phone != null) throw new Refusal(400, "该微信已绑定手机号");
        if (p != null && p.unionId != null) throw new Refusal(400, "该手机号已绑定其他微信");
        useCode(phone, code);
        if (p != null) {
            p.unionId = unionId; p.wxName = w.wxName;
            users.remove(w.id);
            w = p;
        }
        w.phone = phone;
        return json(result(200, "绑定成功", "data", thirdParty(w)));
    }

    private Reply updateInfo(User me, Map<String, String> q, List<Part> parts) {
        String value = q.getOrDefault("newa", "").trim();
        switch (q.getOrDefault("type", "")) {
            case "1":
                if (value.length() < 2) throw new Refusal(400, "昵称最少两个字");
                me.nickname = value;
                break;
            case "3":
                if (!value.equals("男") && !value.equals("女")) throw new Refusal(400, "性别无效");
                me.gender = value;
                break;
            case "4":
                Part img = null;
                for (Part p : parts) if ("img.png".equals(p.name) && p.data.length > 0) img = p;
                if (img == null) throw new Refusal(400, "请选择头像");
                me.avatar = store(img);
                break;
            default:
                throw new Refusal(400, "未知的修改类型");
        }
        return json(result(200, "修改成功"));
    }

    // ---------------------------------------------------------------- app

    private Reply version() {
        return json(result(200, "ok", "data", map("versionCode", versionCode, "versionDesc", versionDesc,
                "loadUrl", versionUrl, "isImportant", versionImportant)));
    }

    private Reply pushList(User me, Map<String, String> q) {
        List<Object> items = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.userId == me.id) items.add(map("id", n.id, "title", n.title, "content", n.content, "time", time(n.time)));
        }
        if (items.isEmpty()) throw new Refusal(404, "暂无消息");
        return json(result(200, "ok", "list", page(items, q, 10)));
    }

    private Reply feedback(User me, Map<String, String> q, List<Part> parts) {
        Feedback f = new Feedback();
        f.content = req(q, "content");
        f.taskId = q.getOrDefault("taskId", "0");
        if (!f.taskId.equals("0") && task(f.taskId) == null) throw new Refusal(400, "任务不存在");
        f.id = nextId++; f.userId = me.id; f.flag = q.getOrDefault("flag", "0"); f.images = storeFiles(parts);
        feedbacks.add(f);
        return json(result(200, "提交成功"));
    }

    private Reply feedbackMessages(User me, Map<String, String> q) {
        List<Object> items = new ArrayList<>();
        for (int i = feedbacks.size() - 1; i >= 0; i--) {
            Feedback f = feedbacks.get(i);
            if (f.userId == me.id) items.add(map("id", f.id, "taskId", f.taskId, "content", f.content,
                    "images", f.images, "reply", f.reply, "time", time(f.time)));
        }
        return json(result(200, "ok", "messageList", page(items, q, 20)));
    }

    private Reply appeal(User me, Map<String, String> q, List<Part> parts) {
        Appeal a = new Appeal();
        a.userId = me.id; a.realName = req(q, "realName"); a.idCard = req(q, "idCard");
        a.content = q.getOrDefault("content", ""); a.images = storeFiles(parts);
        if (a.images.isEmpty()) throw new Refusal(400, "请上传证件照片");
        appeals.add(a);
        return json(result(200, "申诉已提交"));
    }

    /** Reply body ciphered whole: {result: "1" | "0", msg}. */
    private Reply submitTask(User me, Map<String, String> q, List<Part> parts) throws Exception {
        Task t = task(q.getOrDefault("task_id", ""));
        String text = q.getOrDefault("check_text_content", "").trim();
        List<Part> files = new ArrayList<>();
        for (Part p : parts) if ("checkFile".equals(p.name) && p.data.length > 0) files.add(p);
        String refused = t == null ? "任务不存在" : t.publisherId == me.id ? "不能提交自己发布的任务"
                : t.remainder <= 0 ? "任务名额已满" : proofs.stream().anyMatch(p -> p.taskId == t.id && p.userId == me.id) ? "已提交过该任务"
                : files.isEmpty() ? "请选择图片" : t.checkTextFlag.equals("1") && text.isEmpty() ? "请输入验证信息" : null;
        if (refused == null) {
            Proof p = new Proof();
            p.taskId = t.id; p.userId = me.id; p.text = text; p.images = storeFiles(files);
            proofs.add(p);
            t.remainder--;
            addNotice(t.publisherId, "新的任务凭证", me.nickname + " 提交了任务 " + t.className + " 的凭证");
        }
        Reply r = new Reply();
        r.type = "text/plain; charset=utf-8";
        r.body = DecryptUtil.encrypt(GSON.toJson(map("result", refused == null ? "1" : "0",
                "msg", refused == null ? "提交成功" : refused))).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** Proofs linking the two users: one of them worked on a task the other published. */
    private int talkCount(int a, int b) {
        int n = 0;
        for (Proof p : proofs) {
            Task t = task(String.valueOf(p.taskId));
            if (p.userId == a && t.publisherId == b || p.userId == b && t.publisherId == a) n++;
        }
        return n;
    }

    private Reply talkState(User me, Map<String, String> q) {
        User other = user(q.getOrDefault("taskUserId", ""));
        if (other == null) return json(map("result", 0, "msg", "用户不存在"));
        int n = talkCount(me.id, other.id);
        return json(map("result", 1, "msg", n > 0 ? "ok" : "完成该用户的任务后才能交流", "data", List.of(map("talkcnt", n))));
    }

    private Reply saveMessage(User me, Map<String, String> q) {
        User to = user(q.getOrDefault("toUserid", ""));
        if (to == null) throw new Refusal(400, "用户不存在");
        if (talkCount(me.id, to.id) == 0) throw new Refusal(400, "完成该用户的任务后才能交流");
        Chat c = new Chat();
        c.from = me.id; c.to = to.id; c.taskId = q.getOrDefault("taskId", ""); c.type = q.getOrDefault("charType", "1");
        c.text = req(q, "context");
        chats.add(c);
        return json(result(200, "ok"));
    }

    // ---------------------------------------------------------------- payment (orders only; payment itself is not taken)

    /** Every getOrderMoney reply carries `data`, a refusal an empty one: the app reads it before the code. */
    private Reply orderMoney(User me, Map<String, String> q) throws Exception {
        Order o;
        try {
            String param = req(q, "param");
            JsonObject p;
            try {
                p = JsonParser.parseString(DecryptUtil.decrypt(param)).getAsJsonObject();
            } catch (Exception e) {
                throw new Refusal(400, "参数错误");
            }
            o = order(me, p.has("orderId") ? p.get("orderId").getAsString() : "", p.has("postMoney") ? p.get("postMoney").getAsString() : "");
        } catch (Refusal e) {
            return json(result(e.code, e.getMessage(), "data", ""));
        }
        String pay = GSON.toJson(map("APPID", PAY_APP_ID, "RSA_PRIVATE", Base64.getEncoder().encodeToString(payKeys().getPrivate().getEncoded()),
                "orderRmb", o.money, "url", baseUrl() + "/app/pay/notify"));
        return json(result(200, "ok", "data", DecryptUtil.encrypt(pay)));
    }

    private Reply createAliPayOrder(User me, Map<String, String> q) throws Exception {
        Order o = order(me, "A" + (nextId++), q.getOrDefault("money", ""));
        // Alipay's app payment order string also carries method, charset, sign_type, timestamp and
        // version, and it puts out_trade_no, total_amount and subject inside a biz_content JSON;
        // this string keeps them as plain top-level fields.
        String s = "app_id=" + PAY_APP_ID + "&out_trade_no=" + o.id + "&total_amount=" + o.money + "&subject=精帮任务币充值";
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(payKeys().getPrivate());
        sig.update(s.getBytes(StandardCharsets.UTF_8));
        s += "&sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(sig.sign()), "UTF-8");
        return json(result(200, "ok", "data", map("alipay", DecryptUtil.encrypt(s))));
    }

    private Order order(User me, String id, String money) {
        BigDecimal amount;
        try { amount = new BigDecimal(money); } catch (NumberFormatException e) { amount = BigDecimal.ZERO; }
        if (id.isEmpty() || amount.signum() <= 0) throw new Refusal(400, "订单无效");
        Order o = orders.get(id);
        if (o != null && o.userId != me.id) throw new Refusal(400, "订单不可支付");
        if (o == null) { o = new Order(); o.id = id; o.userId = me.id; orders.put(id, o); }
        o.money = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return o;
    }

    private KeyPair payKeys() throws Exception {
        if (payKeys == null) payKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return payKeys;
    }

    // ---------------------------------------------------------------- article site, WeChat

    private Reply saveArticle(Map<String, String> q) {
        String userId = req(q, "user_id"), url = req(q, "targetUrl");
        if (!ARTICLE_APP_ID.equals(q.get("app_id"))
                || !SignUtil.sign("app_id=" + ARTICLE_APP_ID + "&user_id=" + userId + "&key=" + ARTICLE_KEY).equals(q.get("sign"))) {
            throw new Refusal(400, "签名错误");
        }
        User u = user(userId);
        if (u == null) throw new Refusal(400, "用户不存在");
        savedArticles.computeIfAbsent(u.id, k -> new ArrayList<>()).add(url);
        return json(map("code", "200", "msg", "保存成功", "url", baseUrl() + "/api/third/article/saved?user_id=" + u.id));
    }

    private Reply articlePage(String path, Map<String, String> q) {
        String script = "<script>function implUrl(){return '" + baseUrl() + "';}"
                + "function appUrlArr(){return JSON.stringify({list:[{url:'" + baseUrl() + "/api/third/article/read'}]});}</script>";
        if (path.endsWith("/saved")) {
            StringBuilder b = new StringBuilder("<ul>");
            User u = user(q.getOrDefault("user_id", ""));
            for (String url : u == null ? List.<String>of() : savedArticles.getOrDefault(u.id, List.of())) {
                b.append("<li><a href=\"").append(h(url)).append("\">").append(h(url)).append("</a></li>");
            }
            return html("已保存的文章", b + "</ul>" + script);
        }
        return html("文章", "<p>" + h(path.substring(path.lastIndexOf('/') + 1)) + "</p>" + script);
    }

    private Reply wxAccessToken(Map<String, String> q) {
        WxUser w = wxCodes.remove(q.getOrDefault("code", ""));
        // Only a non-empty appid, the grant type and a known one-time code are checked here;
        // WeChat's real endpoint also requires the app secret, and its reply also carries a
        // refresh_token, which this reply leaves out.
        if (w == null || q.getOrDefault("appid", "").isEmpty() || !"authorization_code".equals(q.get("grant_type"))) {
            return json(map("errcode", 40029, "errmsg", "invalid code"));
        }
        String token = token();
        wxTokens.put(token, w);
        return json(map("access_token", token, "expires_in", 7200, "openid", w.openid, "scope", "snsapi_userinfo", "unionid", w.unionid));
    }

    private Reply wxUserInfo(Map<String, String> q) {
        WxUser w = wxTokens.get(q.getOrDefault("access_token", ""));
        if (w == null || !w.openid.equals(q.get("openid"))) return json(map("errcode", 40001, "errmsg", "invalid credential"));
        // WeChat's userinfo reply also carries sex, province, city, country and privilege fields;
        // this one returns only these four.
        return json(map("openid", w.openid, "nickname", w.nickname, "headimgurl", w.headimgurl, "unionid", w.unionid));
    }

    private Reply image(String name) {
        Reply r = new Reply();
        r.body = images.get(name);
        if (r.body == null) { r.status = 404; r.body = new byte[0]; }
        String type = URLConnection.guessContentTypeFromName(name);
        r.type = type == null ? "application/octet-stream" : type;
        return r;
    }

    // ---------------------------------------------------------------- web pages (buttons call the `qifu` bridge)

    private static User viewer(User me) {
        if (me == null) throw new Refusal(401, "请先登录");
        return me;
    }

    private Reply homePage(User me) {
        StringBuilder b = new StringBuilder();
        for (Task t : tasks) {
            if (t.remainder <= 0 || t.publisherId == me.id) continue;
            User p = users.get(t.publisherId);
            b.append("<div><h4>").append(h(t.className)).append("</h4><p>单价 ").append(h(t.unitPrice)).append(" 剩余 ").append(t.remainder).append("</p>")
                    .append(button("做任务", "toCheckTask", "" + t.id, t.checkTextFlag, t.className, "" + t.remainder, t.unitPrice, t.checkTextContent, ""))
                    .append(button("联系发布者", "goChat", "" + t.id, "" + p.id, p.nickname, p.avatar))
                    .append(button("举报", "feedback", "" + t.id)).append("</div>");
        }
        return html("首页", (b.length() == 0 ? "<p>暂无任务</p>" : b.toString()) + button("奖品", "goPrizehourse")
                + button("分享应用", "shareApplication", "任务平台", "做任务赚奖励", baseUrl() + "/img/default.png", baseUrl()));
    }

    private Reply findPage(User me) {
        return html("发现", "<p><a href=\"" + baseUrl() + "/api/third/article/read\">文章</a></p>"
                + button("回首页", "goHome") + button("试玩", "openGameurl", "", "1") + button("广告", "openDyAdvert", "1", "" + me.id)
                + button("打开微信", "openGivenApp", "com.tencent.mm", baseUrl()) + button("保存图片", "saveImg", "/img/default.png", "")
                + button("复制邀请码", "copyMessage", "" + me.id));
    }

    private Reply campaignPage(User me) {
        StringBuilder b = new StringBuilder();
        for (Proof p : proofs) {
            if (p.userId != me.id) continue;
            Task t = task(String.valueOf(p.taskId));
            User pub = users.get(t.publisherId);
            b.append("<div><h4>").append(h(t.className)).append("</h4><p>").append(time(p.time)).append("</p>")
                    .append(button("联系发布者", "goChat", "" + t.id, "" + pub.id, pub.nickname, pub.avatar))
                    .append(button("举报", "feedback", "" + t.id)).append("</div>");
        }
        return html("我的接单", b.length() == 0 ? "<p>暂无接单</p>" : b.toString());
    }

    private Reply personalPage(User me) {
        String phone = me.phone == null ? "" : me.phone;
        return html("个人中心", "<img src=\"" + h(me.avatar) + "\" width=48><p>" + h(me.nickname) + " ID " + me.id + "</p>"
                + button("个人资料", "goUserDetail", me.avatar, me.nickname, phone, "" + me.id, me.gender, "", "", me.wxName)
                + button("通知", "openPushMsg") + button("意见反馈", "goFeedbackUI") + button("实名申诉", "realNameShensu")
                + "<button onclick=\"qifu.rechargeCon('" + me.id + "','10','R'+Date.now())\">充值10元</button>"
                + button("客服QQ", "openQQChat", "10000")
                + button("邀请好友", "openTeamShare", "邀请", "一起做任务", baseUrl() + "/img/default.png", baseUrl())
                + button("下载头像", "downloadUrl", me.avatar) + button("切换账号", "logout") + button("退出登录", "sessionCon"));
    }

    private static String button(String label, String method, String... args) {
        StringBuilder call = new StringBuilder("qifu.").append(method).append('(');
        for (int i = 0; i < args.length; i++) call.append(i > 0 ? "," : "").append(js(args[i]));
        return "<button onclick=\"" + call + ")\">" + h(label) + "</button>";
    }

    private static Reply html(String title, String body) {
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + h(title) + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** Text for HTML content and attributes. */
    private static String h(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A JavaScript string literal safe inside a double-quoted HTML attribute. */
    private static String js(String s) {
        StringBuilder b = new StringBuilder("'");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '/' || c == ':' || c == '-' || c == '_') b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.append('\'').toString();
    }

    // ---------------------------------------------------------------- state helpers

    private User newUser(String nickname) {
        User u = new User();
        u.id = nextId++; u.token = token(); u.nickname = nickname; u.avatar = baseUrl() + "/img/default.png";
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> thirdParty(User u) {
        return map("needBindPhone", u.phone == null, "userId", u.id, "token", u.token, "status", u.status);
    }

    private User byPhone(String phone) { return users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null); }

    private User byUnionId(String id) { return users.values().stream().filter(u -> id.equals(u.unionId)).findFirst().orElse(null); }

    private User user(String id) { return id.matches("\\d{1,9}") ? users.get(Integer.parseInt(id)) : null; }

    private Task task(String id) { return tasks.stream().filter(t -> String.valueOf(t.id).equals(id)).findFirst().orElse(null); }

    private String token() { return UUID.randomUUID().toString().replace("-", ""); }

    private String store(Part p) {
        String ext = p.filename != null && p.filename.matches(".*\\.(png|jpe?g|gif|webp|mp4)") ? p.filename.substring(p.filename.lastIndexOf('.')) : ".png";
        String name = token() + ext;
        images.put(name, p.data);
        return baseUrl() + "/img/" + name;
    }

    private List<String> storeFiles(List<Part> parts) {
        List<String> urls = new ArrayList<>();
        for (Part p : parts) if (p.filename != null && p.data.length > 0) urls.add(store(p));
        return urls;
    }

    // ---------------------------------------------------------------- wire helpers

    private static String req(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.trim().isEmpty()) throw new Refusal(400, "缺少参数 " + key);
        return v.trim();
    }

    private static String password(Map<String, String> q) {
        String pwd = req(q, "password");
        if (pwd.length() < 6) throw new Refusal(400, "密码至少6位");
        return pwd;
    }

    private static List<Object> page(List<Object> items, Map<String, String> q, int defaultSize) {
        int page = Math.max(1, intParam(q, "page", 1)), size = Math.max(1, intParam(q, "pageSize", defaultSize));
        int from = Math.min(items.size(), (page - 1) * size);
        return items.subList(from, Math.min(items.size(), from + size));
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        try { return Integer.parseInt(q.get(key)); } catch (NumberFormatException e) { return def; }
    }

    private static String time(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    /** {code, msg, message, extra...}: beans read `msg`, UserInfoUpdateBean and getOrderMoney read `message`. */
    private static Map<String, Object> result(int code, String msg, Object... extra) {
        Map<String, Object> m = map("code", code, "msg", msg, "message", msg);
        m.putAll(map(extra));
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(Object o) {
        Reply r = new Reply();
        r.body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** The query string; the empty pair every request ends with (`&=`) is dropped. */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            if (!key.isEmpty()) q.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** The parts of a multipart/form-data body (none for other bodies). */
    private static List<Part> parts(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/") || !b.find()) return parts;
        for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int sep = chunk.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = chunk.substring(0, sep), data = chunk.substring(sep + 4);
            Part p = new Part();
            p.name = headerAttr(head, "name");
            p.filename = headerAttr(head, "filename");
            p.data = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(p);
        }
        return parts;
    }

    private static String headerAttr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }
}
