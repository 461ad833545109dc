// Stand-in runtime: the platform records of a run (the scenario's "platform" object) and its user.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class Platform {
    private static JSONObject records = new JSONObject();
    private static JSONObject user = new JSONObject();

    private Platform() {
    }

    /** Starts a run: the records and user of the scenario, a fresh database filled by its sql, an empty journal. */
    public static void load(JSONObject scenario) {
        records = scenario.containsKey("platform") ? scenario.getJSONObject("platform") : new JSONObject();
        user = scenario.containsKey("user") ? scenario.getJSONObject("user") : new JSONObject();
        Journal.clear();
        Db.reset();
        JSONArray sql = scenario.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                Db.execute(statement.toString());
            }
        }
    }

    public static JSONObject records() {
        return records;
    }

    public static JSONObject user() {
        return user;
    }

    /** The record group under the key (a JSON object), made empty when the scenario has none. */
    public static JSONObject group(String key) {
        JSONObject group = records.getJSONObject(key);
        if (group == null) {
            group = new JSONObject();
            records.put(key, group);
        }
        return group;
    }

    /** The record list under the key (a JSON array), made empty when the scenario has none. */
    public static JSONArray list(String key) {
        JSONArray list = records.getJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            records.put(key, list);
        }
        return list;
    }

    /** The form record with this id, or else with this number; null when there is none. */
    public static JSONObject form(String idOrNumber) {
        if (idOrNumber == null) {
            return null;
        }
        JSONObject forms = group("forms");
        JSONObject form = forms.getJSONObject(idOrNumber);
        if (form != null) {
            return form;
        }
        for (Map.Entry<String, Object> entry : forms.entrySet()) {
            JSONObject candidate = (JSONObject) entry.getValue();
            if (idOrNumber.equalsIgnoreCase(candidate.getString("number"))) {
                return candidate;
            }
        }
        return null;
    }

    /** The id of the form record with this id or number; null when there is none. */
    public static String formId(String idOrNumber) {
        JSONObject forms = group("forms");
        for (Map.Entry<String, Object> entry : forms.entrySet()) {
            if (entry.getKey().equals(idOrNumber)
                    || idOrNumber != null && idOrNumber.equalsIgnoreCase(((JSONObject) entry.getValue()).getString("number"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The form's number, which is also its business table; the id itself when there is no record. */
    public static String formNumber(String idOrNumber) {
        JSONObject form = form(idOrNumber);
        return form == null || form.getString("number") == null ? idOrNumber : form.getString("number");
    }

    /** A setting (the "settings" group). */
    public static Object setting(String key) {
        return group("settings").get(key);
    }
}
