// Stand-in for the app's HTTP backend: the in-memory state of BackendServer (doctors, patients,
// groups, chat groups, questionnaires, knowledge, articles, images, sessions, SMS codes), first
// filled from seed.json. Requests run one at a time under this object's lock.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class BackendState {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] TABLES = {"hospitals", "departments", "positions", "doctors",
            "patients", "patient_groups", "friends", "requests", "chat_groups", "notices",
            "questionnaires", "sent_questionnaires", "knowledge", "articles", "carousels",
            "shortcuts"};

    final Map<String, BackendServer.Endpoint> routes = new HashMap<>();
    final Set<String> publicRoutes = new HashSet<>();

    private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** phone -> {purpose, code}; purpose "reg" or "reset". */
    private final Map<String, String[]> smsCodes = new HashMap<>();
    /** upload token -> {key, doctor_id, purpose}. */
    private final Map<String, JSONObject> uploadTokens = new HashMap<>();
    private final ImRelay im;

    BackendState() {
        try {
            loadSeed();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in seed unreadable", e);
        }
        im = new ImRelay(this);
        for (JSONObject patient : table("patients").values()) {
            im.setPassword("user_" + patient.optString("id"), patient.optString("im_password"));
        }
        AccountApi.register(this);
        PatientApi.register(this);
        HomeApi.register(this);
        ChatGroupApi.register(this);
    }

    // ---------------------------------------------------------------- test API

    /** The IM relay (server side of the IM stand-in). */
    public ImRelay im() {
        return im;
    }

    /** The last SMS code "sent" to a phone (registration or password reset), or null. */
    public synchronized String smsCode(String phone) {
        String[] code = smsCodes.get(phone);
        return code == null ? null : code[1];
    }

    /** A copy of a table's rows ("doctors", "patients", "chat_groups", ...) keyed by id. */
    public synchronized Map<String, JSONObject> rows(String table) {
        Map<String, JSONObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : table(table).entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    /** A copy of one row, or null. */
    public synchronized JSONObject row(String table, String id) {
        JSONObject row = table(table).get(id);
        return row == null ? null : copy(row);
    }

    /** The doctor with that phone (a copy), or null. */
    public synchronized JSONObject doctorByPhone(String phone) {
        JSONObject doctor = findDoctorByPhone(phone);
        return doctor == null ? null : copy(doctor);
    }

    /** Sets a doctor's verification status: 0 none, 1 verified, 2 rejected, 3 in review. */
    public synchronized void setAuthenticate(String doctorId, int status) {
        put(table("doctors").get(doctorId), "is_authenticate", status);
    }

    /** Ends every session, so the next /Home call answers state "10001". */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Puts a row back as a test read it with row() (null removes it), to restore state. */
    public synchronized void restore(String table, String id, JSONObject row) {
        if (row == null) {
            table(table).remove(id);
        } else {
            table(table).put(id, copy(row));
        }
    }

    /** The stored bytes of an image key, or null. */
    public byte[] image(String key) {
        return images.get(key);
    }

    // ---------------------------------------------------------------- tables and helpers

    Map<String, JSONObject> table(String name) {
        Map<String, JSONObject> t = tables.get(name);
        if (t == null) {
            throw new IllegalArgumentException("no table " + name);
        }
        return t;
    }

    JSONObject get(String table, String id) {
        return id == null ? null : table(table).get(id);
    }

    /** Adds a row under the next free numeric id and returns that id. */
    String insert(String table, JSONObject row) {
        int max = 0;
        for (String id : table(table).keySet()) {
            try {
                max = Math.max(max, Integer.parseInt(id));
            } catch (NumberFormatException ignored) {
                // non-numeric ids do not count
            }
        }
        String id = String.valueOf(max + 1);
        put(row, "id", id);
        table(table).put(id, row);
        return id;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static JSONObject ok() {
        return obj("state", "0");
    }

    static JSONObject fail(String state) {
        return obj("state", state);
    }

    /** A JSON object from name/value pairs. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                list.add(a.optString(i));
            }
        }
        return list;
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object item : items) {
            a.put(item);
        }
        return a;
    }

    /**
     * Ids from a form field: a JSON array (["7","9"] or [7,9]), Java list text ("[7, 9]") or one
     * plain id ("7"). Null or blank gives an empty list.
     */
    static List<String> ids(String text) {
        List<String> list = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return list;
        }
        String t = text.trim();
        if (t.startsWith("[") && t.endsWith("]")) {
            t = t.substring(1, t.length() - 1);
        }
        for (String part : t.split(",")) {
            String id = part.trim();
            if (id.startsWith("\"") && id.endsWith("\"") && id.length() >= 2) {
                id = id.substring(1, id.length() - 1);
            }
            if (!id.isEmpty()) {
                list.add(id);
            }
        }
        return list;
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String digest(String algorithm, String text) {
        return digest(algorithm, text.getBytes(StandardCharsets.UTF_8));
    }

    static String digest(String algorithm, byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return hex(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- accounts and sessions

    /** Stores a salted SHA-256 of the MD5 hex that the app sends. */
    void setPassword(JSONObject doctor, String md5Hex) {
        String salt = randomHex(8);
        put(doctor, "salt", salt);
        put(doctor, "password_hash", digest("SHA-256", salt + md5Hex));
    }

    boolean checkPassword(JSONObject doctor, String md5Hex) {
        if (md5Hex == null) {
            return false;
        }
        String hash = digest("SHA-256", doctor.optString("salt") + md5Hex);
        return hash.equals(doctor.optString("password_hash"));
    }

    JSONObject findDoctorByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (JSONObject doctor : table("doctors").values()) {
            if (phone.equals(doctor.optString("phone"))) {
                return doctor;
            }
        }
        return null;
    }

    String newSession(String doctorId) {
        String token = randomHex(16);
        sessions.put(token, doctorId);
        return token;
    }

    void endSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    String sessionDoctor(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Makes and keeps a 6-digit code, and prints the text message it stands for. */
    String sendSmsCode(String phone, String purpose) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(phone, new String[]{purpose, code});
        System.out.println("[backend stand-in] SMS to " + phone + ": 您的验证码是" + code);
        return code;
    }

    boolean checkSmsCode(String phone, String purpose, String code) {
        String[] kept = smsCodes.get(phone);
        return kept != null && kept[0].equals(purpose) && kept[1].equals(code);
    }

    void dropSmsCode(String phone) {
        smsCodes.remove(phone);
    }

    /** The IM ids of the members of the chat group with that IM id, or null (for ImRelay). */
    synchronized List<String> chatGroupMembers(String huanxinId) {
        return ChatGroupApi.memberImIds(this, huanxinId);
    }

    // ---------------------------------------------------------------- images and uploads

    /** Issues a one-time upload token for a key; purpose "avatar" or "certificate". */
    JSONObject uploadToken(String doctorId, String purpose) {
        String key = purpose + "/doctor_" + doctorId + "_" + System.currentTimeMillis() + ".png";
        // Qiniu's upload tokens are signed upload policies that stay valid until their deadline.
        // This token is random hex, bound to one key and removed by the first upload that uses it.
        String token = randomHex(16);
        uploadTokens.put(token, obj("key", key, "doctor_id", doctorId, "purpose", purpose));
        return obj("key", key, "token", token);
    }

    /** POST /qiniu/upload?key=..&token=.. with the raw bytes as body (Qiniu stand-in). */
    synchronized JSONObject qiniuUpload(BackendServer.Call c) {
        String key = c.p("key");
        JSONObject grant = uploadTokens.get(c.p("token"));
        if (grant == null || key == null || !key.equals(grant.optString("key"))) {
            return obj("state", "10010", "error", "bad token");
        }
        uploadTokens.remove(c.p("token"));
        images.put(key, c.body);
        JSONObject doctor = get("doctors", grant.optString("doctor_id"));
        if (doctor != null) {
            put(doctor, "avatar".equals(grant.optString("purpose")) ? "photo" : "certificate", key);
        }
        // Qiniu answers an upload with a hash in its own etag form, which is URL-safe Base64. This
        // gives the plain SHA-1 hex of the body instead.
        return obj("state", "0", "key", key, "hash", digest("SHA-1", c.body));
    }

    private static byte[] png(Color color, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        int d = Math.min(width, height) / 2;
        g.fillOval((width - d) / 2, (height - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- pages

    /** HTML pages under /Home/Index/ and /index.php/Home/Index/, or null for other paths. */
    String page(BackendServer.Call c) {
        String path = c.path;
        if (path.startsWith("/index.php/")) {
            path = path.substring("/index.php".length());
        }
        if (path.endsWith(".html")) {
            path = path.substring(0, path.length() - ".html".length());
        }
        if (!path.startsWith("/Home/Index/")) {
            return null;
        }
        String name = path.substring("/Home/Index/".length());
        return HomeApi.page(this, name, c);
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>"
                + escapeHtml(title) + "</title></head><body><h2>" + escapeHtml(title) + "</h2>"
                + body + "</body></html>";
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = BackendState.class.getResourceAsStream("/standin/backend/seed.json")) {
            if (in == null) {
                throw new IOException("seed.json not on the class path");
            }
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String name : TABLES) {
            Map<String, JSONObject> t = new LinkedHashMap<>();
            JSONArray rows = seed.optJSONArray(name);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String id = "friends".equals(name)
                        ? row.getString("doctor_id") + ":" + row.getString("patient_id")
                        : row.getString("id");
                t.put(id, row);
            }
            tables.put(name, t);
        }
        for (JSONObject doctor : table("doctors").values()) {
            if (doctor.has("password")) {
                setPassword(doctor, digest("MD5", doctor.getString("password")));
                doctor.remove("password");
            }
        }
        JSONArray seedImages = seed.optJSONArray("images");
        for (int i = 0; seedImages != null && i < seedImages.length(); i++) {
            JSONObject image = seedImages.getJSONObject(i);
            images.put(image.getString("key"), png(Color.decode(image.getString("color")),
                    image.optInt("width", 200), image.optInt("height", 200)));
        }
    }
}
