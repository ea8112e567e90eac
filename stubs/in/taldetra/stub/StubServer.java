/*
 * Answers the app's JSON calls over HTTP on the loopback address, keeping accounts, sessions,
 * one-time codes, meetings and messages in memory. Each exchange goes through handle, which parses
 * the body and query, looks up the caller by the bearer token in sessions, and dispatches through
 * route while locked on the server, so the maps are never touched by two exchanges at once. Codes,
 * login, registration, password reset and the plan list need no session; every other call needs a
 * token from session, else 401. A code from sendOtp must come before register or resetPassword,
 * which use it up. A Failure answers with its own status, and any other exception answers 400.
 */
package in.taldetra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the product's server, which can't be had here: a small HTTP server on loopback
 * that answers the calls ApiClient makes, under its root, with state in memory. Point the app at
 * it with the system property sangam.api=http://127.0.0.1:PORT. An error answers a 4xx status with
 * {"message": "…"}.
 */
public class StubServer {
    /** A plan on the price list; every user starts on the Free plan. */
    public static class Plan {
        final String name;
        final int priceAnnualInr, maxParticipants, maxDurationMinutes;

        public Plan(String name, int priceAnnualInr, int maxParticipants, int maxDurationMinutes) {
            this.name = name;
            this.priceAnnualInr = priceAnnualInr;
            this.maxParticipants = maxParticipants;
            this.maxDurationMinutes = maxDurationMinutes;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("name", name).put("priceAnnualInr", priceAnnualInr)
                    .put("maxParticipants", maxParticipants).put("maxDurationMinutes", maxDurationMinutes);
        }
    }

    static final Plan FREE = new Plan("Free Plan", 0, 50, 40);
    static final List<Plan> PLANS = List.of(FREE, new Plan("Pro 500", 11999, 500, 1440),
            new Plan("Business 1000", 23999, 1000, 1440), new Plan("Enterprise 5000", 59999, 5000, 1440));

    /** An account. No call of the server changes its plan: this stand-in sells nothing. */
    public static class User {
        final String id = UUID.randomUUID().toString(), diyashaId, email, fullName;
        String password;
        public Plan plan = FREE;

        User(String diyashaId, String email, String password, String fullName) {
            this.diyashaId = diyashaId;
            this.email = email;
            this.password = password;
            this.fullName = fullName;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("diyashaId", diyashaId).put("email", email)
                    .put("profile", new JSONObject().put("fullName", fullName));
        }
    }

    /** An error answer: its status and message. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Accounts by email. */
    public final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    /** Codes sent and not used yet, by purpose and target. */
    private final Map<String, String> otps = new HashMap<>();
    private final List<JSONObject> meetings = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private StubServer(int port) throws Exception {
        addUser("user@demo.example", "YOUR_DEMO_PASSWORD", "Demo Host");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the given port of the loopback address; 0 takes a free one. */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server: -Dsangam.api=" + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private User addUser(String email, String password, String fullName) {
        User user = new User("SM" + (100001 + users.size()), email, password, fullName);
        users.put(email, user);
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                User caller = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
                answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), body, caller).toString();
            }
        } catch (Failure f) {
            status = f.status;
            answer = "{\"message\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private JSONObject route(String call, Map<String, String> query, JSONObject body, User caller) throws Exception {
        switch (call) {
            case "POST /auth/otp/send": return sendOtp(body.optString("target").trim(), body.optString("purpose"));
            case "POST /auth/register": return register(body);
            case "POST /auth/login": return login(body.optString("identifier").trim(), body.optString("password"));
            case "POST /auth/password/reset": return resetPassword(body);
            case "GET /billing/plans": return plans();
            default: break;
        }
        if (caller == null) throw new Failure(401, "Unauthorized");
        switch (call) {
            case "GET /auth/me": return me(caller);
            case "POST /meetings": return createMeeting(caller, body);
            case "GET /meetings": return listMeetings(caller);
            case "GET /chat/contacts": return contacts(caller);
            case "GET /chat/messages": return chatHistory(caller, query.getOrDefault("peerId", ""));
            case "POST /chat/messages": return sendMessage(caller, body);
            default: throw new Failure(404, "Not found: " + call);
        }
    }

    private JSONObject sendOtp(String target, String purpose) throws Exception {
        if (target.isEmpty()) throw new Failure(400, "Target is required");
        if (purpose.equals("RESET_PASSWORD") && !users.containsKey(target)) {
            throw new Failure(404, "No account for " + target);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(purpose + " " + target, code);
        return new JSONObject().put("devOtp", code);
    }

    /** Uses up the code sent for that purpose and target, or fails when it is not that code. */
    private void useOtp(String purpose, String target, String code) throws Exception {
        if (!code.equals(otps.get(purpose + " " + target))) {
            throw new Failure(400, "Invalid or expired OTP");
        }
        otps.remove(purpose + " " + target);
    }

    private JSONObject register(JSONObject body) throws Exception {
        String email = body.optString("email").trim();
        if (users.containsKey(email)) throw new Failure(409, "Email already registered");
        useOtp("REGISTER", email, body.optString("otpCode"));
        return session(addUser(email, body.optString("password"), body.optString("fullName")));
    }

    private JSONObject login(String identifier, String password) throws Exception {
        for (User user : users.values()) {
            if ((user.email.equals(identifier) || user.diyashaId.equals(identifier)) && user.password.equals(password)) {
                return session(user);
            }
        }
        throw new Failure(401, "Invalid credentials");
    }

    private JSONObject session(User user) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return new JSONObject().put("accessToken", token).put("user", user.json());
    }

    private JSONObject resetPassword(JSONObject body) throws Exception {
        String target = body.optString("target").trim();
        String password = body.optString("newPassword");
        if (password.length() < 6) throw new Failure(400, "Password must be at least 6 characters");
        useOtp("RESET_PASSWORD", target, body.optString("code"));
        users.get(target).password = password;
        return new JSONObject();
    }

    private JSONObject me(User caller) throws Exception {
        JSONObject subscription = new JSONObject().put("plan", caller.plan.json());
        return new JSONObject().put("user", caller.json().put("subscriptions", new JSONArray().put(subscription)));
    }

    private JSONObject plans() throws Exception {
        JSONArray list = new JSONArray();
        for (Plan plan : PLANS) list.put(plan.json());
        return new JSONObject().put("plans", list);
    }

    private JSONObject createMeeting(User caller, JSONObject body) throws Exception {
        String code;
        do {
            code = String.format("%03d-%03d-%04d", random.nextInt(1000), random.nextInt(1000), random.nextInt(10000));
        } while (findMeeting(code) != null);
        JSONObject meeting = new JSONObject().put("meetingCode", code).put("title", body.optString("title"))
                .put("type", body.optString("type")).put("waitingRoomEnabled", body.optBoolean("waitingRoomEnabled"))
                .put("password", body.optString("password")).put("hostId", caller.id);
        meetings.add(meeting);
        return new JSONObject().put("meeting", shown(meeting));
    }

    /** The meeting with that code, or null. */
    public synchronized JSONObject findMeeting(String code) throws Exception {
        for (JSONObject meeting : meetings) if (meeting.getString("meetingCode").equals(code)) return meeting;
        return null;
    }

    /** A meeting as its host sees it in an answer, without the passcode. */
    private static JSONObject shown(JSONObject meeting) throws Exception {
        return new JSONObject().put("meetingCode", meeting.get("meetingCode")).put("title", meeting.get("title"))
                .put("type", meeting.get("type")).put("waitingRoomEnabled", meeting.get("waitingRoomEnabled"));
    }

    private JSONObject listMeetings(User caller) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = meetings.size() - 1; i >= 0; i--) {
            if (meetings.get(i).getString("hostId").equals(caller.id)) list.put(shown(meetings.get(i)));
        }
        return new JSONObject().put("meetings", list);
    }

    private JSONObject contacts(User caller) throws Exception {
        JSONArray list = new JSONArray();
        for (User user : users.values()) if (user != caller) list.put(user.json());
        return new JSONObject().put("contacts", list);
    }

    private JSONObject chatHistory(User caller, String peerId) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : messages) {
            String from = m.getJSONObject("sender").getString("id"), to = m.getString("receiverId");
            if (from.equals(caller.id) && to.equals(peerId) || from.equals(peerId) && to.equals(caller.id)) list.put(m);
        }
        return new JSONObject().put("messages", list);
    }

    private JSONObject sendMessage(User caller, JSONObject body) throws Exception {
        String receiverId = body.optString("receiverId");
        if (users.values().stream().noneMatch(u -> u.id.equals(receiverId))) throw new Failure(404, "No such user");
        String content = body.optString("content").trim();
        if (content.isEmpty()) throw new Failure(400, "Message is empty");
        JSONObject sender = caller.json();
        sender.remove("email");
        messages.add(new JSONObject().put("content", content).put("receiverId", receiverId).put("sender", sender));
        return new JSONObject();
    }
}
