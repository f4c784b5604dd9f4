// Stand-in for the app's web service (kBaseUrlWeb): a small JDK HTTP server answering the app's *.php
// form POSTs with JSON {"result", "content"}; users, queues, chats and avatar images live in memory.
// When it shares a process with the app's host (as in the tests), it keeps the realtime database
// stand-in in step, as the real server does; on its own it needs no Android classes.
package backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class WebService {

    // A waiting user who has not polled for this long has left the matching screen
    private static final long WAITER_TIMEOUT_MS = 30000;

    private static class User {
        String id, username, password, tz = "", firebaseEmail, firebasePassword;
        String avatar = "", avatarThumb = "";
        int gender, languageId = 1;
        boolean paid, banned;
    }

    private static class Chat {
        String id, userA, userB, lastMessage = "";
        boolean isChat, closed;
        long updated;
    }

    private static class Waiter {
        int filter;
        long lastPoll;
    }

    private final HttpServer server;
    private final String baseUrl;
    private final Random random = new Random();

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
    // kind ("text" / "video") -> waiting user id -> filter
    private final Map<String, Map<String, Waiter>> queues = new HashMap<String, Map<String, Waiter>>();
    // kind -> user id -> chat id a partner made while the user waited
    private final Map<String, Map<String, String>> pendingMatches = new HashMap<String, Map<String, String>>();
    private final Map<String, Set<String>> blocks = new HashMap<String, Set<String>>();
    private final List<String[]> reports = new ArrayList<String[]>();
    // path -> {content type, bytes}
    private final Map<String, Object[]> images = new HashMap<String, Object[]>();
    private int nextUserId, nextChatId, nextImageId;
    private boolean randomEnabled;

    private WebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        reset();
    }

    public static WebService start(int port) {
        try {
            WebService service = new WebService(port);
            service.server.start();
            return service;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        WebService service = start(port);
        System.out.println("WebService listening on " + service.baseUrl);
    }

    // ------------------------------------------------------------------------------------------
    // Test hooks
    // ------------------------------------------------------------------------------------------

    /** Forgets every user, chat, queue, block, report and image; random_enabled back to 0. */
    public synchronized void reset() {
        users.clear();
        chats.clear();
        queues.clear();
        pendingMatches.clear();
        blocks.clear();
        reports.clear();
        images.clear();
        nextUserId = 1;
        nextChatId = 1;
        nextImageId = 1;
        randomEnabled = false;
    }

    /** The server setting checkRandomProfiles.php reports. */
    public synchronized void setRandomEnabled(boolean enabled) {
        randomEnabled = enabled;
    }

    /** Bans or unbans the user with this username; false when there is none. */
    public synchronized boolean setBanned(String username, boolean banned) {
        User user = userByName(username);
        if (user == null) return false;
        user.banned = banned;
        return true;
    }

    /** Sets the stored premium flag of the user with this username; false when there is none. */
    public synchronized boolean setPaid(String username, boolean paid) {
        User user = userByName(username);
        if (user == null) return false;
        user.paid = paid;
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                Object[] image;
                synchronized (this) {
                    image = images.get(path);
                }
                if (image == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, (String) image[0], (byte[]) image[1]);
                }
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith(".php")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseBody(exchange, params, files);
            Map<String, Object> answer;
            synchronized (this) {
                answer = call(path.substring(path.lastIndexOf('/') + 1), params, files);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parseBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = headerParam(type, "boundary");
            if (boundary != null) parseMultipart(body, boundary, params, files);
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(name, value);
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart += 2; // CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // CRLF before the delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    filename = headerParam(line, "filename");
                }
            }
            if (name != null) {
                if (filename != null) files.put(name, content);
                else params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    // The value of `key=value` or `key="value"` in a header line (the key must start a parameter)
    private static String headerParam(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith(key + "=")) {
                String value = part.substring(key.length() + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Endpoints
    // ------------------------------------------------------------------------------------------

    private Map<String, Object> call(String endpoint, Map<String, String> p, Map<String, byte[]> files) {
        if (endpoint.equals("login.php")) return login(p);
        if (endpoint.equals("doSignup.php")) return signup(p, files);
        if (endpoint.equals("checkRandomProfiles.php")) {
            Map<String, Object> content = new LinkedHashMap<String, Object>();
            content.put("random_enabled", randomEnabled ? 1 : 0);
            return answer("success", content);
        }

        boolean known = endpoint.equals("setProfile.php") || endpoint.equals("uploadAvatar.php")
                || endpoint.equals("checkBlacklist.php") || endpoint.equals("startConversationNew.php")
                || endpoint.equals("startConversationVideo.php") || endpoint.equals("deleteConversation.php")
                || endpoint.equals("setConversationClosed.php") || endpoint.equals("startChat.php")
                || endpoint.equals("getMessagesList.php") || endpoint.equals("purchaseAndroid.php")
                || endpoint.equals("blockUser.php") || endpoint.equals("reportUser.php");
        if (!known) return null;

        // Every other call is made by a registered user
        User me = users.get(value(p, "id"));
        if (me == null || !me.password.equals(value(p, "password"))) return answer("error", "");
        if (me.banned) return answer("locked", "");

        if (endpoint.equals("setProfile.php")) return setProfile(me, p);
        if (endpoint.equals("uploadAvatar.php")) {
            if (!storeAvatar(me, files.get("avatar"), value(p, "thumbWidth"))) return answer("error", "");
            Map<String, Object> content = new LinkedHashMap<String, Object>();
            content.put("avatar", me.avatar);
            content.put("avatar_thumb", me.avatarThumb);
            return answer("success", content);
        }
        if (endpoint.equals("checkBlacklist.php")) return answer("success", userInfo(me, false));
        if (endpoint.equals("startConversationNew.php")) return startConversation(me, "text", p);
        if (endpoint.equals("startConversationVideo.php")) return startConversation(me, "video", p);
        if (endpoint.equals("deleteConversation.php")) {
            for (String kind : new String[] {"text", "video"}) {
                queue(kind).remove(me.id);
                pending(kind).remove(me.id);
            }
            return answer("success", new LinkedHashMap<String, Object>());
        }
        if (endpoint.equals("setConversationClosed.php")) {
            Chat chat = chats.get(value(p, "chat_id"));
            if (chat == null || !isMember(chat, me.id)) return answer("error", "");
            chat.closed = true;
            FirebaseDatabase database = database();
            if (database != null) database.getReference("closed/" + chat.id).setValue(true);
            return answer("success", new LinkedHashMap<String, Object>());
        }
        if (endpoint.equals("startChat.php")) {
            Chat chat = chats.get(value(p, "chat_id"));
            if (chat == null || !isMember(chat, me.id) || !value(p, "friend_id").equals(other(chat, me.id))) {
                return answer("error", "");
            }
            if (!me.paid) return answer("notpaid", "");
            chat.isChat = true;
            chat.updated = System.currentTimeMillis();
            return answer("success", chatItem(chat, me.id));
        }
        if (endpoint.equals("getMessagesList.php")) return messagesList(me, p);
        if (endpoint.equals("purchaseAndroid.php")) {
            // Store receipts cannot be verified here: the purchase is refused as expired
            Map<String, Object> content = new LinkedHashMap<String, Object>();
            content.put("paid", me.paid ? 1 : 0);
            content.put("expired", "1");
            return answer("success", content);
        }
        if (endpoint.equals("blockUser.php")) {
            User blocked = users.get(value(p, "user_id"));
            if (blocked == null || blocked == me) return answer("error", "");
            blockSet(me.id).add(blocked.id);
            return answer("success", new LinkedHashMap<String, Object>());
        }
        // reportUser.php
        User reported = users.get(value(p, "user_id"));
        if (reported == null || reported == me) return answer("error", "");
        reports.add(new String[] {me.id, reported.id, value(p, "type")});
        return answer("success", new LinkedHashMap<String, Object>());
    }

    private Map<String, Object> login(Map<String, String> p) {
        User user = userByName(value(p, "username"));
        if (user == null || !user.password.equals(value(p, "password"))) return answer("error", "");
        if (user.banned) return answer("locked", "");
        return answer("success", userInfo(user, true));
    }

    private Map<String, Object> signup(Map<String, String> p, Map<String, byte[]> files) {
        String username = value(p, "username").trim();
        String password = value(p, "newpassword").isEmpty() ? value(p, "password") : value(p, "newpassword");
        int gender = parseInt(value(p, "gender"), -1);
        if (username.isEmpty() || password.isEmpty() || (gender != 0 && gender != 1)) return answer("error", "");
        if (userByName(username) != null) return answer("dupusername", "");

        User user = new User();
        user.id = String.valueOf(nextUserId);
        user.username = username;
        user.password = password;
        user.gender = gender;
        user.tz = value(p, "tz");
        user.firebaseEmail = "user" + user.id + "@localhost";
        user.firebasePassword = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        if (files.containsKey("avatar") && !storeAvatar(user, files.get("avatar"), value(p, "thumbWidth"))) {
            return answer("error", "");
        }
        nextUserId++;
        users.put(user.id, user);

        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("id", user.id);
        content.put("avatar", user.avatar);
        content.put("avatar_thumb", user.avatarThumb);
        content.put("firebase_email", user.firebaseEmail);
        content.put("firebase_password", user.firebasePassword);
        return answer("success", content);
    }

    private Map<String, Object> setProfile(User me, Map<String, String> p) {
        String username = value(p, "username").trim();
        int gender = parseInt(value(p, "gender"), -1);
        if (username.isEmpty() || (gender != 0 && gender != 1)) return answer("error", "");
        User sameName = userByName(username);
        if (sameName != null && sameName != me) return answer("dupusername", "");
        me.username = username;
        if (!value(p, "newpassword").isEmpty()) me.password = value(p, "newpassword");
        me.gender = gender;
        me.tz = value(p, "tz");

        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("id", me.id);
        content.put("paid", me.paid ? 1 : 0);
        content.put("firebase_email", me.firebaseEmail);
        content.put("firebase_password", me.firebasePassword);
        return answer("success", content);
    }

    private Map<String, Object> startConversation(User me, String kind, Map<String, String> p) {
        long now = System.currentTimeMillis();
        String otherKind = kind.equals("text") ? "video" : "text";
        queue(otherKind).remove(me.id);
        pending(otherKind).remove(me.id);

        // A partner matched me since my last poll
        String pendingChatId = pending(kind).remove(me.id);
        Chat pendingChat = pendingChatId == null ? null : chats.get(pendingChatId);
        if (pendingChat != null && !pendingChat.closed && !blockedBetween(me.id, other(pendingChat, me.id))) {
            return answer("success", chatItem(pendingChat, me.id));
        }

        Map<String, Waiter> queue = queue(kind);
        queue.remove(me.id);
        int filter = parseInt(value(p, "gender"), 0);
        Iterator<Map.Entry<String, Waiter>> it = queue.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Waiter> entry = it.next();
            User other = users.get(entry.getKey());
            if (other == null || other.banned || now - entry.getValue().lastPoll > WAITER_TIMEOUT_MS) {
                it.remove();
                continue;
            }
            if (accepts(filter, other.gender) && accepts(entry.getValue().filter, me.gender)
                    && !blockedBetween(me.id, other.id)) {
                it.remove();
                Chat chat = new Chat();
                chat.id = String.valueOf(nextChatId++);
                chat.userA = other.id;
                chat.userB = me.id;
                chat.updated = now;
                chats.put(chat.id, chat);
                pending(kind).put(other.id, chat.id);
                return answer("success", chatItem(chat, me.id));
            }
        }

        Waiter waiter = new Waiter();
        waiter.filter = filter;
        waiter.lastPoll = now;
        queue.put(me.id, waiter);
        return answer("nomatch", "");
    }

    private Map<String, Object> messagesList(User me, Map<String, String> p) {
        int page = Math.max(0, parseInt(value(p, "page"), 0));
        int maxResults = parseInt(value(p, "max_results"), 20);
        if (maxResults <= 0) maxResults = 20;

        List<Chat> mine = new ArrayList<Chat>();
        for (Chat chat : chats.values()) {
            if (isMember(chat, me.id) && !blockedBetween(me.id, other(chat, me.id))) {
                readLastMessage(chat);
                mine.add(chat);
            }
        }
        Collections.sort(mine, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                if (a.updated != b.updated) return a.updated > b.updated ? -1 : 1;
                return Integer.parseInt(b.id) - Integer.parseInt(a.id);
            }
        });

        List<Object> items = new ArrayList<Object>();
        int from = page * maxResults;
        for (int i = from; i < mine.size() && i < from + maxResults; i++) {
            items.add(chatItem(mine.get(i), me.id));
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("result", "success");
        answer.put("hasNext", from + maxResults < mine.size() ? 1 : 0);
        answer.put("content", items);
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static Map<String, Object> answer(String result, Object content) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("result", result);
        answer.put("content", content);
        return answer;
    }

    private static String value(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private User userByName(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    private Map<String, Object> userInfo(User user, boolean withId) {
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        if (withId) content.put("id", user.id);
        content.put("username", user.username);
        content.put("paid", user.paid ? 1 : 0);
        content.put("gender", user.gender);
        content.put("language_id", user.languageId);
        content.put("firebase_email", user.firebaseEmail);
        content.put("firebase_password", user.firebasePassword);
        content.put("apprtc", "https://apprtc.appspot.com");
        content.put("avatar", user.avatar);
        content.put("avatar_thumb", user.avatarThumb);
        return content;
    }

    // The realtime database stand-in when the app's host shares this process; null on its own
    private static FirebaseDatabase database() {
        try {
            Class.forName("android.os.Looper");
            return FirebaseDatabase.getInstance();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // GMT "yyyy-MM-dd HH:mm:ss", as the app writes message times and reads ts_lastupdate
    private static SimpleDateFormat gmtFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    // The chat's last message and time from its newest message under chats/<chatId>/messages
    private static void readLastMessage(Chat chat) {
        FirebaseDatabase database = database();
        if (database == null) return;
        DataSnapshot newest = null;
        // Push keys sort by time: the last child is the newest message
        for (DataSnapshot message : database.readNow("chats/" + chat.id + "/messages").getChildren()) {
            newest = message;
        }
        if (newest == null) return;
        Object text = newest.child("message").getValue();
        chat.lastMessage = "1".equals(String.valueOf(newest.child("type").getValue())) ? "##-##Picture##-##"
                : text == null ? "" : text.toString();
        try {
            chat.updated = gmtFormat().parse(String.valueOf(newest.child("time").getValue())).getTime();
        } catch (ParseException e) {
            // A message without a readable time keeps the chat's own time
        }
    }

    // {chat: {...}, user: <the other member>} as the matching, chat and list screens read it
    private Map<String, Object> chatItem(Chat chat, String meId) {
        SimpleDateFormat format = gmtFormat();
        Map<String, Object> chatJson = new LinkedHashMap<String, Object>();
        chatJson.put("id", chat.id);
        chatJson.put("is_chat", chat.isChat ? "1" : "0");
        chatJson.put("last_message", chat.lastMessage);
        chatJson.put("ts_lastupdate", format.format(new Date(chat.updated)));
        User other = users.get(other(chat, meId));
        Map<String, Object> userJson = new LinkedHashMap<String, Object>();
        userJson.put("id", other.id);
        userJson.put("username", other.username);
        userJson.put("gender", String.valueOf(other.gender));
        userJson.put("avatar_thumb", other.avatarThumb);
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("chat", chatJson);
        item.put("user", userJson);
        return item;
    }

    private static boolean isMember(Chat chat, String userId) {
        return chat.userA.equals(userId) || chat.userB.equals(userId);
    }

    private static String other(Chat chat, String userId) {
        return chat.userA.equals(userId) ? chat.userB : chat.userA;
    }

    // Filter 0 everyone, 1 man (gender 0), 2 woman (gender 1)
    private static boolean accepts(int filter, int gender) {
        return filter == 0 || (filter == 1 && gender == 0) || (filter == 2 && gender == 1);
    }

    private boolean blockedBetween(String a, String b) {
        return blockSet(a).contains(b) || blockSet(b).contains(a);
    }

    private Set<String> blockSet(String userId) {
        Set<String> set = blocks.get(userId);
        if (set == null) {
            set = new HashSet<String>();
            blocks.put(userId, set);
        }
        return set;
    }

    private Map<String, Waiter> queue(String kind) {
        Map<String, Waiter> queue = queues.get(kind);
        if (queue == null) {
            queue = new LinkedHashMap<String, Waiter>();
            queues.put(kind, queue);
        }
        return queue;
    }

    private Map<String, String> pending(String kind) {
        Map<String, String> map = pendingMatches.get(kind);
        if (map == null) {
            map = new HashMap<String, String>();
            pendingMatches.put(kind, map);
        }
        return map;
    }

    // Keeps the image as sent and a JPEG thumbnail thumbWidth wide; both served by GET
    private boolean storeAvatar(User user, byte[] data, String thumbWidthParam) {
        if (data == null || data.length == 0) return false;
        try {
            String format;
            BufferedImage image;
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) return false;
                ImageReader reader = readers.next();
                format = reader.getFormatName().toLowerCase();
                reader.setInput(in);
                image = reader.read(0);
                reader.dispose();
            } finally {
                in.close();
            }
            String extension = format.startsWith("jp") ? "jpg" : format;
            String contentType = "image/" + (extension.equals("jpg") ? "jpeg" : extension);

            int width = parseInt(thumbWidthParam, 100);
            if (width <= 0) width = 100;
            int height = Math.max(1, Math.round(image.getHeight() * (float) width / image.getWidth()));
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, java.awt.Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream thumbBytes = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", thumbBytes);

            int n = nextImageId++;
            String path = "/avatars/" + n + "." + extension;
            String thumbPath = "/avatars/" + n + "_thumb.jpg";
            images.put(path, new Object[] {contentType, data});
            images.put(thumbPath, new Object[] {"image/jpeg", thumbBytes.toByteArray()});
            user.avatar = baseUrl + path.substring(1);
            user.avatarThumb = baseUrl + thumbPath.substring(1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Tiny JSON writer: maps, lists, strings, numbers
    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                writeJson(sb, entry.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, item);
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value == null) {
            sb.append("null");
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
