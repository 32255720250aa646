// Stand-in for the app's HTTP backend: chat groups (the IM groups' server side), their members and
// notices. Members are {type 0 patient / 1 doctor, member_id}; their IM ids are "user_"+id and
// "doctor_"+id, and a group's IM id is its huanxin_id.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.backend.BackendState.fail;
import static standin.backend.BackendState.ids;
import static standin.backend.BackendState.isBlank;
import static standin.backend.BackendState.obj;
import static standin.backend.BackendState.ok;
import static standin.backend.BackendState.put;

final class ChatGroupApi {
    private ChatGroupApi() {
    }

    static String imId(int type, String id) {
        return (type == 1 ? "doctor_" : "user_") + id;
    }

    static boolean isMember(JSONObject group, int type, String id) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m.optInt("type") == type && id.equals(m.optString("member_id"))) {
                return true;
            }
        }
        return false;
    }

    static void addMember(JSONObject group, int type, String id) {
        if (isMember(group, type, id)) {
            return;
        }
        JSONArray members = group.optJSONArray("members");
        if (members == null) {
            members = new JSONArray();
            put(group, "members", members);
        }
        members.put(obj("type", type, "member_id", id));
    }

    static void removeMember(JSONObject group, int type, String id) {
        JSONArray members = group.optJSONArray("members");
        JSONArray kept = new JSONArray();
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (!(m.optInt("type") == type && id.equals(m.optString("member_id")))) {
                kept.put(m);
            }
        }
        put(group, "members", kept);
    }

    static List<JSONObject> members(JSONObject group) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            list.add(members.optJSONObject(i));
        }
        return list;
    }

    /** The IM ids of the members of the chat group whose huanxin_id is given, or null. */
    static List<String> memberImIds(BackendState s, String huanxinId) {
        for (JSONObject group : s.table("chat_groups").values()) {
            if (group.optString("huanxin_id").equals(huanxinId)) {
                List<String> list = new ArrayList<>();
                for (JSONObject m : members(group)) {
                    list.add(imId(m.optInt("type"), m.optString("member_id")));
                }
                return list;
            }
        }
        return null;
    }

    /** Tells users (IM ids), as an IM server does, of a group event; the acting doctor is left out. */
    private static void tell(BackendState s, BackendServer.Call c, List<String> users,
            String event, String... args) {
        List<String> others = new ArrayList<>(users);
        others.remove(imId(1, c.doctorId));
        s.im().queueGroupEvent(event, others, args);
    }

    private static JSONObject myGroup(BackendState s, BackendServer.Call c, String id) {
        JSONObject group = s.get("chat_groups", id);
        return group != null && isMember(group, 1, c.doctorId) ? group : null;
    }

    private static JSONObject notice(BackendState s, JSONObject n) {
        String doctorId = n.optString("doctor_id");
        return obj("id", n.optString("id"), "name", n.optString("name"),
                "contents", n.optString("contents"), "time", n.optLong("time"),
                "doctor_id", doctorId, "doctor_name",
                s.get("doctors", doctorId) == null ? "" : s.get("doctors", doctorId).optString("name"),
                "chat_group_id", n.optString("chat_group_id"));
    }

    private static List<JSONObject> notices(BackendState s, String groupId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : s.table("notices").values()) {
            if (groupId.equals(n.optString("chat_group_id"))) {
                list.add(n);
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return list;
    }

    private static String photoOf(BackendState s, JSONObject m) {
        JSONObject row = s.get(m.optInt("type") == 1 ? "doctors" : "patients",
                m.optString("member_id"));
        return row == null || isBlank(row.optString("photo")) ? "null" : row.optString("photo");
    }

    /** Checks ids and types (JSON arrays, list text or plain values) and pairs them up. */
    private static List<Object[]> memberArgs(String memberIds, String types) {
        List<String> idList = ids(memberIds);
        List<String> typeList = ids(types);
        if (idList.isEmpty() || idList.size() != typeList.size()) {
            return null;
        }
        List<Object[]> pairs = new ArrayList<>();
        for (int i = 0; i < idList.size(); i++) {
            int type = PatientApi.parseInt(typeList.get(i), -1);
            if (type != 0 && type != 1) {
                return null;
            }
            pairs.add(new Object[]{type, idList.get(i)});
        }
        return pairs;
    }

    /** The page a chat group's QR code opens (get_erweima?type=2&id=): its name, owner and size. */
    static String qrPage(BackendState s, String id) {
        JSONObject g = s.get("chat_groups", id);
        if (g == null) {
            return BackendState.html("群组不存在", "");
        }
        JSONObject owner = s.get("doctors", g.optString("owner"));
        return BackendState.html(g.optString("name"), "<p>群主: "
                + BackendState.escapeHtml(owner == null ? "" : owner.optString("name")) + "</p><p>"
                + members(g).size() + "人, 扫码申请加入群聊</p>");
    }

    static void register(BackendState s) {
        Map<String, BackendServer.Endpoint> r = s.routes;

        r.put("/Home/Doctor/getChatGroup", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject g : s.table("chat_groups").values()) {
                if (!isMember(g, 1, c.doctorId)) {
                    continue;
                }
                JSONArray doctors = new JSONArray();
                JSONArray photos = new JSONArray();
                List<JSONObject> members = members(g);
                for (JSONObject m : members) {
                    if (m.optInt("type") == 1) {
                        JSONObject d = s.get("doctors", m.optString("member_id"));
                        doctors.put(obj("doctor_id", m.optString("member_id"),
                                "name", d == null ? "" : d.optString("name")));
                    }
                    if (photos.length() < 9) {
                        photos.put(photoOf(s, m));
                    }
                }
                List<JSONObject> notices = notices(s, g.optString("id"));
                list.put(obj("id", g.optString("id"), "name", g.optString("name"),
                        "huanxin_id", g.optString("huanxin_id"), "owner", g.optString("owner"),
                        "doctor_list", doctors, "photo_resource", photos,
                        "photo_checksum", BackendState.digest("MD5", photos.toString()),
                        "max_capacity", g.optInt("max_capacity", 200),
                        "member_count", members.size(),
                        "last_notice", notices.isEmpty() ? null : notice(s, notices.get(0))));
            }
            return obj("state", "0", "chat_group", list);
        });

        r.put("/Home/Doctor/getNoticeOfChatGroup", c -> {
            JSONObject g = myGroup(s, c, c.p("chat_group_id"));
            if (g == null) {
                return fail("10008");
            }
            JSONArray list = new JSONArray();
            for (JSONObject n : notices(s, g.optString("id"))) {
                list.put(notice(s, n));
            }
            return obj("state", "0", "notices_of_chat_group", list);
        });

        r.put("/Home/Doctor/addNoticeOfChatGroup", c -> {
            JSONObject g = myGroup(s, c, c.p("chat_group_id"));
            if (g == null) {
                return fail("10008");
            }
            if (isBlank(c.p("name")) || isBlank(c.p("contents"))) {
                return fail("20008");
            }
            String id = s.insert("notices", obj("chat_group_id", g.optString("id"),
                    "doctor_id", c.doctorId, "name", c.p("name"), "contents", c.p("contents"),
                    "time", BackendState.now()));
            return obj("state", "0", "id", id);
        });

        r.put("/Home/Doctor/deleteNoticeOfChatGroup", c -> {
            JSONObject n = s.get("notices", c.p("id"));
            if (n == null) {
                return fail("20009");
            }
            if (myGroup(s, c, n.optString("chat_group_id")) == null) {
                return fail("10008");
            }
            s.table("notices").remove(n.optString("id"));
            return ok();
        });

        r.put("/Home/Doctor/getChatGroupMember", c -> {
            JSONObject g = myGroup(s, c, c.p("id"));
            if (g == null) {
                return fail("10008");
            }
            JSONArray data = new JSONArray();
            for (JSONObject m : members(g)) {
                int type = m.optInt("type");
                String id = m.optString("member_id");
                if (type == 1) {
                    JSONObject d = s.get("doctors", id);
                    data.put(obj("type", 1, "member_id", id, "name", d.optString("name"),
                            "photo", d.optString("photo"),
                            "position", AccountApi.name(s, "positions", d.optString("position_id")),
                            "department",
                            AccountApi.name(s, "departments", d.optString("department_id")),
                            "hospital", AccountApi.name(s, "hospitals", d.optString("hospital_id"))));
                } else {
                    JSONObject p = s.get("patients", id);
                    data.put(obj("type", 0, "member_id", id, "name", p.optString("name"),
                            "photo", p.optString("photo"), "sex", p.optInt("sex"),
                            "birth", p.optLong("birth"), "allergy", p.optString("allergy"),
                            "illness", p.optString("illness")));
                }
            }
            return obj("state", "0", "data", data);
        });

        r.put("/Home/Doctor/addChatGroup", c -> {
            if (isBlank(c.p("name"))) {
                return fail("10009");
            }
            List<String> patients = ids(c.p("patient"));
            List<String> doctors = ids(c.p("doctor"));
            for (String id : patients) {
                if (PatientApi.friend(s, c.doctorId, id) == null) {
                    return fail("20002");
                }
            }
            for (String id : doctors) {
                if (s.get("doctors", id) == null) {
                    return fail("10018");
                }
            }
            JSONObject g = obj("name", c.p("name").trim(), "owner", c.doctorId,
                    "max_capacity", 200, "members", new JSONArray());
            String id = s.insert("chat_groups", g);
            put(g, "huanxin_id", String.valueOf(200000000000L + Long.parseLong(id)));
            addMember(g, 1, c.doctorId);
            for (String d : doctors) {
                addMember(g, 1, d);
            }
            for (String p : patients) {
                addMember(g, 0, p);
            }
            tell(s, c, memberImIds(s, g.optString("huanxin_id")), "onAutoAcceptInvitationFromGroup",
                    g.optString("huanxin_id"), imId(1, c.doctorId), "");
            return obj("state", "0", "id", id);
        });

        r.put("/Home/Doctor/changeChatGroupName", c -> {
            JSONObject g = myGroup(s, c, c.p("id"));
            if (g == null) {
                return fail("10008");
            }
            if (isBlank(c.p("name"))) {
                return fail("10009");
            }
            put(g, "name", c.p("name").trim());
            return ok();
        });

        r.put("/Home/Doctor/exitChatGroup", c -> {
            JSONObject g = myGroup(s, c, c.p("id"));
            if (g == null) {
                return fail("20004");
            }
            removeMember(g, 1, c.doctorId);
            return ok();
        });

        r.put("/Home/Doctor/addChatGroupMember", c -> {
            JSONObject g = myGroup(s, c, c.p("id"));
            if (g == null) {
                return fail("10008");
            }
            List<Object[]> pairs = memberArgs(c.p("member_id"), c.p("type"));
            if (pairs == null) {
                return fail("10012");
            }
            for (Object[] pair : pairs) {
                int type = (Integer) pair[0];
                String id = (String) pair[1];
                if (isMember(g, type, id)) {
                    return fail("20003");
                }
                if (type == 0 && PatientApi.friend(s, c.doctorId, id) == null) {
                    return fail("20002");
                }
                if (type == 1 && s.get("doctors", id) == null) {
                    return fail("10018");
                }
            }
            List<String> added = new ArrayList<>();
            for (Object[] pair : pairs) {
                addMember(g, (Integer) pair[0], (String) pair[1]);
                added.add(imId((Integer) pair[0], (String) pair[1]));
            }
            tell(s, c, added, "onAutoAcceptInvitationFromGroup", g.optString("huanxin_id"),
                    imId(1, c.doctorId), "");
            return ok();
        });

        r.put("/Home/Doctor/DeleteChatGroupMember", c -> {
            JSONObject g = myGroup(s, c, c.p("id"));
            if (g == null || !c.doctorId.equals(g.optString("owner"))) {
                return fail("10008");
            }
            List<Object[]> pairs = memberArgs(c.p("member_id"), c.p("type"));
            if (pairs == null) {
                return fail("10012");
            }
            for (Object[] pair : pairs) {
                if (!isMember(g, (Integer) pair[0], (String) pair[1])) {
                    return fail("20004");
                }
            }
            List<String> removed = new ArrayList<>();
            for (Object[] pair : pairs) {
                removeMember(g, (Integer) pair[0], (String) pair[1]);
                removed.add(imId((Integer) pair[0], (String) pair[1]));
            }
            tell(s, c, removed, "onUserRemoved", g.optString("huanxin_id"), g.optString("name"));
            return ok();
        });
    }
}
