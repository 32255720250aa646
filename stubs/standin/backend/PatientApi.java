// Stand-in for the app's HTTP backend: patients and their health records, the doctor's patient
// groups and key patients, doctor friends, and friend requests.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.backend.BackendState.copy;
import static standin.backend.BackendState.fail;
import static standin.backend.BackendState.ids;
import static standin.backend.BackendState.isBlank;
import static standin.backend.BackendState.obj;
import static standin.backend.BackendState.ok;
import static standin.backend.BackendState.put;
import static standin.backend.BackendState.strings;

/**
 * Registers route handlers that read and change the doctor-patient links held in the friends table
 * under the key doctorId:patientId, the patient_groups table, each doctor's doctor_friends list
 * and the requests table; answer settles a request of the record_type that its modify...Request
 * route passes (0, 1 or 2) and, on accept, adds the friend link, the two-way doctor friendship or
 * the chat group member.
 */
final class PatientApi {
    private PatientApi() {
    }

    static JSONObject friend(BackendState s, String doctorId, String patientId) {
        return s.table("friends").get(doctorId + ":" + patientId);
    }

    static List<JSONObject> friends(BackendState s, String doctorId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : s.table("friends").values()) {
            if (doctorId.equals(f.optString("doctor_id"))) {
                list.add(f);
            }
        }
        return list;
    }

    static void addFriend(BackendState s, String doctorId, String patientId) {
        if (friend(s, doctorId, patientId) == null) {
            s.table("friends").put(doctorId + ":" + patientId, obj("doctor_id", doctorId,
                    "patient_id", patientId, "groups", new JSONArray(), "is_important", false));
        }
    }

    static boolean areDoctorFriends(BackendState s, String a, String b) {
        JSONObject doctor = s.get("doctors", a);
        return doctor != null && strings(doctor.optJSONArray("doctor_friends")).contains(b);
    }

    private static void addDoctorFriend(BackendState s, String a, String b) {
        JSONObject doctor = s.get("doctors", a);
        if (doctor != null && !areDoctorFriends(s, a, b)) {
            JSONArray list = doctor.optJSONArray("doctor_friends");
            if (list == null) {
                list = new JSONArray();
                put(doctor, "doctor_friends", list);
            }
            list.put(b);
        }
    }

    private static JSONObject myGroup(BackendState s, String doctorId, String groupId) {
        JSONObject group = s.get("patient_groups", groupId);
        return group != null && doctorId.equals(group.optString("doctor_id")) ? group : null;
    }

    private static void setGroupOf(JSONObject friend, String groupId, boolean member) {
        List<String> groups = strings(friend.optJSONArray("groups"));
        groups.remove(groupId);
        if (member) {
            groups.add(groupId);
        }
        put(friend, "groups", BackendState.array(groups));
    }

    private static JSONObject groupMember(BackendState s, JSONObject friend) {
        JSONObject p = s.get("patients", friend.optString("patient_id"));
        return obj("user_id", p.optString("id"), "user_name", p.optString("name"),
                "user_phone", p.optString("phone"), "user_sex", p.optInt("sex"),
                "user_birth", p.optLong("birth"), "illness", p.optString("illness"),
                "is_important", friend.optBoolean("is_important"), "photo", p.optString("photo"));
    }

    /** The detail object of a doctor as getMyDoctorList and getDoctorInfo send it. */
    static JSONObject doctorDetail(BackendState s, JSONObject d, Object img) {
        return obj("id", d.optString("id"), "name", d.optString("name"), "sex", d.optInt("sex"),
                "hospital", AccountApi.name(s, "hospitals", d.optString("hospital_id")),
                "department", AccountApi.name(s, "departments", d.optString("department_id")),
                "position", AccountApi.name(s, "positions", d.optString("position_id")),
                "good_at", d.optString("good_at"), "introduce", d.optString("introduce"),
                "clinichours", d.optString("clinichours"), "img", img);
    }

    static void register(BackendState s) {
        Map<String, BackendServer.Endpoint> r = s.routes;

        r.put("/Home/Doctor/getPatientInfo", c -> {
            JSONObject p = s.get("patients", c.p("id"));
            JSONObject f = p == null ? null : friend(s, c.doctorId, c.p("id"));
            if (f == null) {
                return fail("20006");
            }
            JSONArray groups = new JSONArray();
            for (String id : strings(f.optJSONArray("groups"))) {
                groups.put(obj("id", id));
            }
            JSONObject info = obj("user_id", p.optString("id"), "name", p.optString("name"),
                    "sex", p.optInt("sex"), "photo", p.optString("photo"),
                    "birth", p.optLong("birth"), "height", p.optInt("height"),
                    "weight", p.optInt("weight"), "illness", p.optString("illness"),
                    "allergy", p.optString("allergy"), "nickname", p.optString("nickname"),
                    "diagnosed", p.optString("diagnosed"),
                    "diagnosed_detail", p.optString("diagnosed_detail"), "group", groups);
            JSONObject pef = p.optJSONObject("pef_record");
            if (pef == null) {
                pef = obj("pef", new JSONObject());
            }
            return obj("state", "0", "user_info", info,
                    "diagnosis_record", orEmpty(p.optJSONArray("diagnosis_record")),
                    "desensitization_record", orEmpty(p.optJSONArray("desensitization_record")),
                    "medicine_record", orEmpty(p.optJSONArray("medicine_record")),
                    "pef_record", copy(pef));
        });

        r.put("/Home/Doctor/modifyPatientGroup", c -> {
            JSONObject f = friend(s, c.doctorId, c.p("user_id"));
            if (f == null) {
                return fail("20002");
            }
            List<String> groups = new ArrayList<>();
            for (String id : ids(c.p("group"))) {
                if ("0".equals(id)) {
                    continue;
                }
                if (myGroup(s, c.doctorId, id) == null) {
                    return fail("10012");
                }
                if (!groups.contains(id)) {
                    groups.add(id);
                }
            }
            put(f, "groups", BackendState.array(groups));
            return ok();
        });

        r.put("/Home/Doctor/createGroup", c -> {
            if (isBlank(c.p("name"))) {
                return fail("10009");
            }
            List<JSONObject> members = new ArrayList<>();
            for (String id : ids(c.p("patient_id"))) {
                JSONObject f = friend(s, c.doctorId, id);
                if (f == null) {
                    return fail("20002");
                }
                members.add(f);
            }
            String id = s.insert("patient_groups",
                    obj("doctor_id", c.doctorId, "name", c.p("name").trim()));
            for (JSONObject f : members) {
                setGroupOf(f, id, true);
            }
            return obj("state", "0", "id", id);
        });

        r.put("/Home/Doctor/getAllGroup", c -> {
            JSONArray data = new JSONArray().put(obj("id", "0", "name", "未分组"));
            for (JSONObject g : s.table("patient_groups").values()) {
                if (c.doctorId.equals(g.optString("doctor_id"))) {
                    data.put(obj("id", g.optString("id"), "name", g.optString("name")));
                }
            }
            return obj("state", "0", "data", data);
        });

        r.put("/Home/Doctor/getGroupMember", c -> {
            String groupId = c.p("id");
            if (!"0".equals(groupId) && myGroup(s, c.doctorId, groupId) == null) {
                return fail("10008");
            }
            JSONArray data = new JSONArray();
            for (JSONObject f : friends(s, c.doctorId)) {
                List<String> groups = strings(f.optJSONArray("groups"));
                if ("0".equals(groupId) ? groups.isEmpty() : groups.contains(groupId)) {
                    data.put(groupMember(s, f));
                }
            }
            return obj("state", "0", "data", data);
        });

        r.put("/Home/Doctor/editMember", c -> {
            JSONObject g = myGroup(s, c.doctorId, c.p("id"));
            if (g == null) {
                return fail("10008");
            }
            List<String> members = ids(c.p("patient_id"));
            for (String id : members) {
                if (friend(s, c.doctorId, id) == null) {
                    return fail("20002");
                }
            }
            if (!isBlank(c.p("name"))) {
                put(g, "name", c.p("name").trim());
            }
            for (JSONObject f : friends(s, c.doctorId)) {
                setGroupOf(f, g.optString("id"), members.contains(f.optString("patient_id")));
            }
            return ok();
        });

        r.put("/Home/Doctor/deleteGroup", c -> {
            JSONObject g = myGroup(s, c.doctorId, c.p("id"));
            if (g == null) {
                return fail("10008");
            }
            for (JSONObject f : friends(s, c.doctorId)) {
                setGroupOf(f, g.optString("id"), false);
            }
            s.table("patient_groups").remove(g.optString("id"));
            return ok();
        });

        r.put("/Home/Doctor/deleteMember", c -> {
            JSONObject g = myGroup(s, c.doctorId, c.p("id"));
            if (g == null) {
                return fail("10008");
            }
            for (String id : ids(c.p("patient_id"))) {
                JSONObject f = friend(s, c.doctorId, id);
                if (f == null || !strings(f.optJSONArray("groups")).contains(g.optString("id"))) {
                    return fail("20004");
                }
                setGroupOf(f, g.optString("id"), false);
            }
            return ok();
        });

        r.put("/Home/Doctor/setPatientFocus", c -> {
            JSONObject f = friend(s, c.doctorId, c.p("user_id"));
            if (f == null) {
                return fail("20002");
            }
            put(f, "is_important", "1".equals(c.p("set")));
            return ok();
        });

        r.put("/Home/Doctor/getMyDoctorList", c -> {
            JSONArray list = new JSONArray();
            JSONObject me = s.get("doctors", c.doctorId);
            for (String id : strings(me.optJSONArray("doctor_friends"))) {
                JSONObject d = s.get("doctors", id);
                if (d != null) {
                    Object img = isBlank(d.optString("photo")) ? "" : obj("url", d.optString("photo"));
                    list.put(obj("detail", doctorDetail(s, d, img)));
                }
            }
            return obj("state", "0", "my_doctors", list);
        });

        r.put("/Home/Doctor/getAllDoctors", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject d : s.table("doctors").values()) {
                String id = d.optString("id");
                if (id.equals(c.doctorId) || d.optInt("is_authenticate") != 1) {
                    continue;
                }
                list.put(obj("id", id, "name", d.optString("name"), "phone", d.optString("phone"),
                        "hospital_name", AccountApi.name(s, "hospitals", d.optString("hospital_id")),
                        "department_name",
                        AccountApi.name(s, "departments", d.optString("department_id")),
                        "positon_name", AccountApi.name(s, "positions", d.optString("position_id")),
                        "is_relationship", areDoctorFriends(s, c.doctorId, id),
                        "good_at", d.optString("good_at"), "sex", d.optInt("sex")));
            }
            return obj("state", "0", "doctor", list);
        });

        r.put("/Home/Doctor/getDoctorInfo", c -> {
            JSONObject d = s.get("doctors", c.p("doctor_id"));
            if (d == null) {
                return fail("10018");
            }
            JSONObject detail = doctorDetail(s, d, d.optString("photo"));
            put(detail, "phone_advisory_open", 0);
            put(detail, "phone_advisory_repeat", 0);
            put(detail, "phone_advisory_price", 0);
            put(detail, "phone_advisory_time", 0);
            put(detail, "phone_advisory_time_start", 0);
            put(detail, "phone_advisory_time_end", 0);
            return obj("state", "0", "doctor", detail,
                    "is_relationship", areDoctorFriends(s, c.doctorId, d.optString("id")));
        });

        r.put("/Home/Doctor/getMyRequestList", c -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject q : s.table("requests").values()) {
                if (c.doctorId.equals(q.optString("doctor_id"))) {
                    mine.add(q);
                }
            }
            mine.sort((a, b) -> Long.compare(b.optLong("apply_time"), a.optLong("apply_time")));
            int page = Math.max(1, parseInt(c.p("page"), 1));
            int number = Math.max(1, parseInt(c.p("number"), 10));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * number; i < Math.min(mine.size(), page * number); i++) {
                list.put(requestItem(s, mine.get(i)));
            }
            return obj("state", "0", "list", list);
        });

        r.put("/Home/Doctor/getNewRequestCount", c -> {
            int count = 0;
            for (JSONObject q : s.table("requests").values()) {
                if (c.doctorId.equals(q.optString("doctor_id")) && q.optInt("state") == 0) {
                    count++;
                }
            }
            return obj("state", "0", "count", count);
        });

        r.put("/Home/Doctor/modifyPatientRequest", c -> answer(s, c, 0));
        r.put("/Home/Doctor/modifyDoctorRequest", c -> answer(s, c, 1));
        r.put("/Home/Doctor/modifyChatGroupRequest", c -> answer(s, c, 2));

        r.put("/Home/Doctor/addDoctorRequest", c -> {
            String target = c.p("doctor_id");
            JSONObject d = s.get("doctors", target);
            if (d == null || target.equals(c.doctorId)) {
                return fail("10018");
            }
            if (areDoctorFriends(s, c.doctorId, target)) {
                return fail("20001");
            }
            s.insert("requests", obj("record_type", 1, "doctor_id", target,
                    "req_doctor_id", c.doctorId, "state", 0, "apply_time", BackendState.now(),
                    "description", c.p("note") == null ? "" : c.p("note")));
            return ok();
        });
    }

    private static JSONObject answer(BackendState s, BackendServer.Call c, int recordType) {
        JSONObject q = s.get("requests", c.p("id"));
        if (q == null || !c.doctorId.equals(q.optString("doctor_id"))
                || q.optInt("record_type") != recordType) {
            return fail("10008");
        }
        boolean accept = "0".equals(c.p("type"));
        if (!accept && !"1".equals(c.p("type"))) {
            return fail("10012");
        }
        put(q, "state", accept ? 1 : 2);
        if (accept && recordType == 0) {
            addFriend(s, c.doctorId, q.optString("user_id"));
        } else if (accept && recordType == 1) {
            addDoctorFriend(s, c.doctorId, q.optString("req_doctor_id"));
            addDoctorFriend(s, q.optString("req_doctor_id"), c.doctorId);
        } else if (accept) {
            JSONObject group = s.get("chat_groups", q.optString("chatgroup_id"));
            if (group != null) {
                ChatGroupApi.addMember(group, 0, q.optString("user_id"));
            }
        }
        return ok();
    }

    private static JSONObject requestItem(BackendState s, JSONObject q) {
        int type = q.optInt("record_type");
        if (type == 1) {
            JSONObject d = s.get("doctors", q.optString("req_doctor_id"));
            return obj("record_type", 1, "id", q.optString("id"),
                    "req_doctor_id", q.optString("req_doctor_id"), "name", d.optString("name"),
                    "department", AccountApi.name(s, "departments", d.optString("department_id")),
                    "hospital", AccountApi.name(s, "hospitals", d.optString("hospital_id")),
                    "state", q.optInt("state"), "description", q.optString("description"),
                    "doctor_photo", d.optString("photo"), "apply_time", q.optLong("apply_time"));
        }
        JSONObject p = s.get("patients", q.optString("user_id"));
        JSONObject item = obj("record_type", type, "id", q.optString("id"),
                "user_id", p.optString("id"), "user_name", p.optString("name"),
                "sex", p.optInt("sex"), "birth", p.optLong("birth"), "height", p.optInt("height"),
                "weight", p.optInt("weight"), "illness", p.optString("illness"),
                "allergy", p.optString("allergy"), "state", q.optInt("state"),
                "doctor_id", q.optString("doctor_id"), "user_photo", p.optString("photo"),
                "apply_time", q.optLong("apply_time"), "description", q.optString("description"));
        if (type == 2) {
            JSONObject group = s.get("chat_groups", q.optString("chatgroup_id"));
            put(item, "chatgroup_id", q.optString("chatgroup_id"));
            put(item, "chatgroup_name", group == null ? "" : group.optString("name"));
        }
        return item;
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static JSONArray orEmpty(JSONArray a) {
        if (a == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(a.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
