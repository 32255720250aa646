// Stand-in for the app's HTTP backend: the home tab (carousels, articles), questionnaires and their
// answers, patient-education knowledge, and the HTML pages the app opens in web views.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.backend.BackendState.escapeHtml;
import static standin.backend.BackendState.fail;
import static standin.backend.BackendState.html;
import static standin.backend.BackendState.ids;
import static standin.backend.BackendState.obj;
import static standin.backend.BackendState.ok;
import static standin.backend.BackendState.put;
import static standin.backend.BackendState.strings;

/**
 * Registers route handlers on the shared BackendState that answer from its in-memory tables of
 * articles, carousels, questionnaires, sent questionnaires, knowledge and doctors, returning JSON
 * with state "0" or a fail code, while page builds the HTML for a name under /Home/Index/ and
 * gives null for a name it does not know.
 */
final class HomeApi {
    private HomeApi() {
    }

    private static List<JSONObject> articlesNewestFirst(BackendState s) {
        List<JSONObject> list = new ArrayList<>(s.table("articles").values());
        list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return list;
    }

    private static JSONObject article(JSONObject a) {
        return obj("id", a.optString("id"), "title", a.optString("title"), "type", a.optInt("type"),
                "time", a.optLong("time"), "photo", a.optString("photo"),
                "bigimgarticle", a.optBoolean("bigimgarticle"), "brief", a.optString("brief"));
    }

    /** Adds an id to a doctor's list ("questionnaires" or "knowledge") unless it is there. */
    private static void addToMine(JSONObject doctor, String list, String id) {
        JSONArray ids = doctor.optJSONArray(list);
        if (ids == null) {
            ids = new JSONArray();
            put(doctor, list, ids);
        }
        if (!strings(ids).contains(id)) {
            ids.put(id);
        }
    }

    static void register(BackendState s) {
        Map<String, BackendServer.Endpoint> r = s.routes;

        r.put("/Home/Doctorcommon/getMoreArticle", c -> {
            // Pages count from 1.
            int page = Math.max(1, PatientApi.parseInt(c.p("page"), 1));
            int number = Math.max(1, PatientApi.parseInt(c.p("number"), 10));
            List<JSONObject> all = articlesNewestFirst(s);
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * number; i < Math.min(all.size(), page * number); i++) {
                list.put(article(all.get(i)));
            }
            return obj("state", "0", "article", list);
        });

        r.put("/Home/Doctorcommon/getToolPage", c -> {
            JSONArray photos = new JSONArray();
            for (JSONObject k : s.table("carousels").values()) {
                photos.put(obj("id", k.optString("id"), "title", k.optString("title"),
                        "photo", k.optString("photo"),
                        "url", c.base + "/Home/Index/article?id=" + k.optString("article_id")));
            }
            JSONArray articles = new JSONArray();
            List<JSONObject> all = articlesNewestFirst(s);
            for (int i = 0; i < Math.min(3, all.size()); i++) {
                articles.put(article(all.get(i)));
            }
            return obj("state", "0", "photo", photos, "article", articles);
        });

        r.put("/Home/Doctor/getAllPatientQuestionnaire", c -> {
            JSONArray data = new JSONArray();
            JSONObject me = s.get("doctors", c.doctorId);
            for (String id : strings(me.optJSONArray("questionnaires"))) {
                JSONObject q = s.get("questionnaires", id);
                if (q == null) {
                    continue;
                }
                int written = 0;
                int unwritten = 0;
                for (JSONObject sent : s.table("sent_questionnaires").values()) {
                    if (c.doctorId.equals(sent.optString("doctor_id"))
                            && id.equals(sent.optString("questionnaire_id"))) {
                        if (sent.optLong("write_time") > sent.optLong("create_time")) {
                            written++;
                        } else {
                            unwritten++;
                        }
                    }
                }
                data.put(obj("id", id, "name", q.optString("name"), "write_num", written,
                        "unwrite_num", unwritten));
            }
            return obj("state", "0", "data", data);
        });

        r.put("/Home/Doctor/getQuestionnaire", c -> {
            JSONArray list = new JSONArray();
            List<String> mine = strings(s.get("doctors", c.doctorId).optJSONArray("questionnaires"));
            boolean all = "1".equals(c.p("type"));
            for (JSONObject q : s.table("questionnaires").values()) {
                if (all || mine.contains(q.optString("id"))) {
                    list.put(obj("id", q.optString("id"), "name", q.optString("name"),
                            "time", q.optLong("time")));
                }
            }
            return obj("state", "0", "questionnaire", list);
        });

        r.put("/Home/Doctor/addMyQuestionnaire", c -> {
            if (s.get("questionnaires", c.p("id")) == null) {
                return fail("10012");
            }
            addToMine(s.get("doctors", c.doctorId), "questionnaires", c.p("id"));
            return ok();
        });

        r.put("/Home/Doctor/getQuestionnaireResult", c -> {
            JSONArray data = new JSONArray();
            for (JSONObject sent : s.table("sent_questionnaires").values()) {
                if (!c.doctorId.equals(sent.optString("doctor_id"))
                        || !sent.optString("questionnaire_id").equals(c.p("id"))) {
                    continue;
                }
                JSONObject p = s.get("patients", sent.optString("user_id"));
                data.put(obj("id", sent.optString("id"), "name", p.optString("name"),
                        "user_id", p.optString("id"), "sex", p.optInt("sex"),
                        "birth", p.optLong("birth"), "illness", p.optString("illness"),
                        "questionnaire_id", sent.optString("questionnaire_id"),
                        "create_time", sent.optLong("create_time"),
                        "write_time", sent.optLong("write_time")));
            }
            return obj("state", "0", "data", data);
        });

        r.put("/Home/Doctor/sendQuestionnaire", c -> {
            if (s.get("questionnaires", c.p("id")) == null) {
                return fail("10012");
            }
            List<String> users = ids(c.p("user_id"));
            if (users.isEmpty()) {
                return fail("10009");
            }
            for (String user : users) {
                if (PatientApi.friend(s, c.doctorId, user) == null) {
                    return fail("10008");
                }
            }
            String id = null;
            for (String user : users) {
                id = s.insert("sent_questionnaires", obj("questionnaire_id", c.p("id"),
                        "doctor_id", c.doctorId, "user_id", user,
                        "create_time", BackendState.now(), "write_time", 0));
            }
            return obj("state", "0", "id", id);
        });

        r.put("/Home/Doctorcommon/getPatientKnowledge", c -> {
            JSONArray list = new JSONArray();
            List<String> mine = strings(s.get("doctors", c.doctorId).optJSONArray("knowledge"));
            boolean all = "1".equals(c.p("type"));
            for (JSONObject k : s.table("knowledge").values()) {
                if (!all && !mine.contains(k.optString("id"))) {
                    continue;
                }
                JSONObject author = s.get("doctors", k.optString("doctor_id"));
                list.put(obj("id", k.optString("id"), "title", k.optString("title"),
                        "time", k.optLong("time"), "num", k.optInt("num"),
                        "name", author == null ? "" : author.optString("name"),
                        "hospital_name", author == null ? ""
                                : AccountApi.name(s, "hospitals", author.optString("hospital_id")),
                        "department_name", author == null ? ""
                                : AccountApi.name(s, "departments", author.optString("department_id")),
                        "position_name", author == null ? ""
                                : AccountApi.name(s, "positions", author.optString("position_id"))));
            }
            return obj("state", "0", "article", list);
        });

        r.put("/Home/Doctorcommon/addMyPatientKnowledge", c -> {
            if (s.get("knowledge", c.p("id")) == null) {
                return fail("10012");
            }
            addToMine(s.get("doctors", c.doctorId), "knowledge", c.p("id"));
            return ok();
        });
    }

    /** The page named after /Home/Index/, or null. */
    static String page(BackendState s, String name, BackendServer.Call c) {
        String id = c.p("id");
        switch (name) {
            case "fuwuxieyi": {
                return html("服务协议", "<p>欢迎使用本应用。医生注册并使用本应用，即表示同意本协议。</p>"
                        + "<h3>一、账号</h3><p>医生应使用本人手机号注册，并如实填写执业信息，"
                        + "通过认证后方可与患者交流。</p>"
                        + "<h3>二、隐私</h3><p>患者的健康档案仅用于诊疗，不得向第三方披露。</p>"
                        + "<h3>三、责任</h3><p>线上咨询不能替代面诊，急症请患者立即就医。</p>");
            }
            case "article": {
                JSONObject a = s.get("articles", id);
                return a == null ? html("文章不存在", "")
                        : html(a.optString("title"), "<p>" + escapeHtml(a.optString("content"))
                        + "</p>");
            }
            case "knowledge": {
                JSONObject k = s.get("knowledge", id);
                return k == null ? html("知识不存在", "")
                        : html(k.optString("title"), "<p>" + escapeHtml(k.optString("content"))
                        + "</p>");
            }
            case "interview": {
                JSONObject q = s.get("questionnaires", id);
                return q == null ? html("问卷不存在", "")
                        : html(q.optString("name"), "<p>问卷预览</p>");
            }
            case "interview_write": {
                JSONObject sent = s.get("sent_questionnaires", id);
                if (sent == null) {
                    return html("问卷不存在", "");
                }
                JSONObject q = s.get("questionnaires", sent.optString("questionnaire_id"));
                JSONObject p = s.get("patients", sent.optString("user_id"));
                boolean written = sent.optLong("write_time") > sent.optLong("create_time");
                return html(q == null ? "问卷" : q.optString("name"),
                        "<p>患者: " + escapeHtml(p == null ? "" : p.optString("name")) + "</p><p>"
                                + (written ? "已填写" : "未填写") + "</p>");
            }
            case "get_erweima":
            case "del_erweima": {
                if ("2".equals(c.p("type"))) { // a chat group's code (QRCodeGroupActivity)
                    return ChatGroupApi.qrPage(s, id);
                }
                JSONObject d = s.get("doctors", id);
                return d == null ? html("医生不存在", "")
                        : html(d.optString("name") + "的电子名片", "<p>"
                        + escapeHtml(AccountApi.name(s, "hospitals", d.optString("hospital_id")))
                        + " " + escapeHtml(AccountApi.name(s, "departments",
                        d.optString("department_id"))) + "</p>");
            }
            default:
                return null;
        }
    }
}
