// Stand-in for the app's HTTP backend: account endpoints (login, IM credentials, registration and
// SMS codes, password reset and change, own profile, verification, uploads, hospitals,
// departments, positions, clinic hours, quick replies, names and avatars, private image URLs).
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.backend.BackendState.fail;
import static standin.backend.BackendState.isBlank;
import static standin.backend.BackendState.obj;
import static standin.backend.BackendState.ok;
import static standin.backend.BackendState.put;

final class AccountApi {
    private static final String PASSWORD_HEX = "[0-9a-f]{32}";

    private AccountApi() {
    }

    static void register(BackendState s) {
        Map<String, BackendServer.Endpoint> r = s.routes;
        String[] open = {"/Home/Doctorlogin/login", "/Home/Doctorlogin/logout",
                "/Home/Doctorlogin/reg_getverify", "/Home/Doctorlogin/reg",
                "/Home/Doctorlogin/foundpassword_getcode",
                "/Home/Doctorlogin/foundpassword_checkcode",
                "/Home/Doctorlogin/foundpassword_resetpassword"};
        for (String path : open) {
            s.publicRoutes.add(path);
        }

        r.put("/Home/Doctorlogin/login", c -> {
            JSONObject doctor = s.findDoctorByPhone(c.p("phone"));
            if (doctor == null) {
                return fail("10006");
            }
            if (!s.checkPassword(doctor, c.p("password"))) {
                return fail("10007");
            }
            c.setCookie = s.newSession(doctor.getString("id"));
            if (doctor.optBoolean("verify_required") && doctor.optInt("is_authenticate") == 0) {
                // An account that must first verify through the older form (VerifiyActivity):
                // 30000 "未认证", with the session kept so the form can load and submit the profile.
                return fail("30000");
            }
            return obj("state", "0", "id", doctor.getString("id"),
                    "is_authenticate", doctor.optInt("is_authenticate"));
        });

        r.put("/Home/Doctor/getHuanxin", c -> {
            JSONObject doctor = s.get("doctors", c.doctorId);
            if (doctor.optInt("is_authenticate") != 1) {
                return fail("30000");
            }
            String user = "doctor_" + c.doctorId;
            if (isBlank(doctor.optString("im_password"))) {
                put(doctor, "im_password", BackendState.randomHex(8));
            }
            s.im().setPassword(user, doctor.getString("im_password"));
            return obj("state", "0", "username", user, "password", doctor.getString("im_password"));
        });

        r.put("/Home/Doctorlogin/logout", c -> {
            s.endSession(c.session);
            return ok();
        });

        r.put("/Home/Doctorlogin/reg_getverify", c -> {
            String phone = c.p("phone");
            if (phone == null || !phone.matches("1[0-9]{10}")) {
                return fail("10014");
            }
            if (s.findDoctorByPhone(phone) != null) {
                return fail("10002");
            }
            s.sendSmsCode(phone, "reg");
            return ok();
        });

        r.put("/Home/Doctorlogin/reg", c -> {
            String phone = c.p("phone");
            if (isBlank(phone) || isBlank(c.p("code")) || isBlank(c.p("password"))) {
                return fail("10009");
            }
            if (s.findDoctorByPhone(phone) != null) {
                return fail("10002");
            }
            if (!s.checkSmsCode(phone, "reg", c.p("code"))) {
                return fail("10004");
            }
            if (!c.p("password").matches(PASSWORD_HEX)) {
                return fail("10017");
            }
            s.dropSmsCode(phone);
            JSONObject doctor = obj("phone", phone, "is_authenticate", 0, "name", "", "sex", -1,
                    "hospital_id", "", "department_id", "", "position_id", "", "good_at", "",
                    "introduce", "", "photo", "", "clinichours", "000000000000000000000",
                    "doctor_friends", new JSONArray(), "questionnaires", new JSONArray(),
                    "knowledge", new JSONArray());
            s.setPassword(doctor, c.p("password"));
            s.insert("doctors", doctor);
            return ok();
        });

        r.put("/Home/Doctorlogin/foundpassword_getcode", c -> {
            String phone = c.p("phone");
            if (isBlank(phone)) {
                return fail("10009");
            }
            if (s.findDoctorByPhone(phone) == null) {
                return fail("10006");
            }
            s.sendSmsCode(phone, "reset");
            return ok();
        });

        r.put("/Home/Doctorlogin/foundpassword_checkcode", c -> {
            if (s.findDoctorByPhone(c.p("phone")) == null) {
                return fail("10006");
            }
            return s.checkSmsCode(c.p("phone"), "reset", c.p("code")) ? ok() : fail("10004");
        });

        r.put("/Home/Doctorlogin/foundpassword_resetpassword", c -> {
            JSONObject doctor = s.findDoctorByPhone(c.p("phone"));
            if (doctor == null) {
                return fail("10006");
            }
            if (!s.checkSmsCode(c.p("phone"), "reset", c.p("code"))) {
                return fail("10004");
            }
            if (c.p("password") == null || !c.p("password").matches(PASSWORD_HEX)) {
                return fail("10017");
            }
            s.dropSmsCode(c.p("phone"));
            s.setPassword(doctor, c.p("password"));
            return ok();
        });

        r.put("/Home/Doctorcommon/changePassword", c -> {
            JSONObject doctor = s.get("doctors", c.doctorId);
            if (!s.checkPassword(doctor, c.p("oldpassword"))) {
                return fail("10007");
            }
            if (c.p("newpassword") == null || !c.p("newpassword").matches(PASSWORD_HEX)) {
                return fail("10017");
            }
            s.setPassword(doctor, c.p("newpassword"));
            return ok();
        });

        r.put("/Home/Doctorcommon/doctorInfo", c -> {
            JSONObject d = s.get("doctors", c.doctorId);
            return obj("state", "0", "id", c.doctorId, "name", d.optString("name"),
                    "hospital_id", d.optString("hospital_id"),
                    "hospital", name(s, "hospitals", d.optString("hospital_id")),
                    "department_id", d.optString("department_id"),
                    "department", name(s, "departments", d.optString("department_id")),
                    "position_id", d.optString("position_id"),
                    "position", name(s, "positions", d.optString("position_id")),
                    "sex", d.optInt("sex"), "good_at", d.optString("good_at"),
                    "is_authenticate", d.optInt("is_authenticate"),
                    "introduce", d.optString("introduce"), "photo", d.optString("photo"));
        });

        r.put("/Home/Doctorcommon/setDoctorInfo", c -> {
            JSONObject d = s.get("doctors", c.doctorId);
            if (isBlank(c.p("name")) || isBlank(c.p("hospital")) || isBlank(c.p("department"))
                    || isBlank(c.p("position"))) {
                return fail("10009");
            }
            if (s.get("hospitals", c.p("hospital")) == null
                    || s.get("departments", c.p("department")) == null
                    || s.get("positions", c.p("position")) == null) {
                return fail("10012");
            }
            int sex;
            try {
                sex = Integer.parseInt(c.p("sex").trim());
            } catch (RuntimeException e) {
                sex = -1;
            }
            put(d, "name", c.p("name").trim());
            put(d, "hospital_id", c.p("hospital"));
            put(d, "department_id", c.p("department"));
            put(d, "position_id", c.p("position"));
            put(d, "sex", sex);
            put(d, "good_at", c.p("goodAt") == null ? "" : c.p("goodAt").trim());
            put(d, "introduce", c.p("introduce") == null ? "" : c.p("introduce").trim());
            if (d.optInt("is_authenticate") != 1) {
                // Submitted for review.
                put(d, "is_authenticate", 3);
            }
            return ok();
        });

        r.put("/Home/Doctorcommon/uploadPhoto", c -> obj("state", "0", "qiniu_token",
                new JSONArray().put(s.uploadToken(c.doctorId, "avatar"))));

        r.put("/Home/Doctorcommon/authenticatePhoto", c -> obj("state", "0", "qiniu_token",
                new JSONArray().put(s.uploadToken(c.doctorId, "certificate"))));

        r.put("/Home/Doctorcommon/getHospital", c -> {
            JSONArray data = new JSONArray();
            for (JSONObject h : s.table("hospitals").values()) {
                data.put(obj("id", h.optString("id"), "name", h.optString("name"),
                        "provinces", h.optString("provinces")));
            }
            return obj("state", "0", "data", data);
        });

        r.put("/Home/Doctorcommon/getDepartment", c -> obj("state", "0",
                "data", idNames(s, "departments")));

        r.put("/Home/Doctorcommon/getPosition", c -> obj("state", "0",
                "data", idNames(s, "positions")));

        r.put("/Home/Doctorcommon/getClinicHours", c -> obj("state", "0",
                "time", s.get("doctors", c.doctorId).optString("clinichours")));

        r.put("/Home/Doctorcommon/setClinicHours", c -> {
            String time = c.p("time");
            if (time == null || !time.matches("[01]{21}")) {
                return fail("10012");
            }
            put(s.get("doctors", c.doctorId), "clinichours", time);
            return ok();
        });

        r.put("/Home/Doctorcommon/getShortcut", c -> {
            JSONArray data = new JSONArray();
            for (JSONObject q : s.table("shortcuts").values()) {
                if (c.doctorId.equals(q.optString("doctor_id"))) {
                    data.put(obj("id", q.optString("id"), "content", q.optString("content")));
                }
            }
            return obj("state", "0", "data", data);
        });

        r.put("/Home/Doctorcommon/addShortcut", c -> {
            String type = c.p("type");
            if ("0".equals(type)) {
                if (isBlank(c.p("text"))) {
                    return fail("10009");
                }
                s.insert("shortcuts", obj("doctor_id", c.doctorId, "content", c.p("text")));
                return ok();
            }
            JSONObject q = s.get("shortcuts", c.p("id"));
            if (q == null || !c.doctorId.equals(q.optString("doctor_id"))) {
                return fail("10008");
            }
            if ("1".equals(type)) {
                if (isBlank(c.p("text"))) {
                    return fail("10009");
                }
                put(q, "content", c.p("text"));
                return ok();
            }
            if ("2".equals(type)) {
                s.table("shortcuts").remove(q.optString("id"));
                return ok();
            }
            return fail("10012");
        });

        r.put("/Home/Doctor/getNameandPhoto", c -> {
            String name = c.p("name");
            JSONObject row = null;
            if (name != null && name.startsWith("doctor_")) {
                row = s.get("doctors", name.substring("doctor_".length()));
            } else if (name != null && name.startsWith("user_")) {
                row = s.get("patients", name.substring("user_".length()));
            }
            if (row == null) {
                return fail("10018");
            }
            return obj("state", "0", "data", obj("name", row.optString("name"),
                    "photo", row.optString("photo")));
        });

        r.put("/Home/Doctor/getPrivateUrl", c -> {
            String url = c.p("url");
            if (isBlank(url)) {
                return fail("10009");
            }
            // Qiniu's private download links carry a token signed over the URL and its deadline.
            // Here the token is random hex, not derived from the URL.
            String signed = url + (url.contains("?") ? "&" : "?") + "e="
                    + (BackendState.now() + 3600) + "&token=" + BackendState.randomHex(8);
            return obj("state", "0", "url", signed);
        });
    }

    /** The name of a hospital, department or position by id, or "". */
    static String name(BackendState s, String table, String id) {
        JSONObject row = s.get(table, id);
        return row == null ? "" : row.optString("name");
    }

    private static JSONArray idNames(BackendState s, String table) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : s.table(table).values()) {
            list.add(obj("id", row.optString("id"), "name", row.optString("name")));
        }
        return BackendState.array(list);
    }
}
