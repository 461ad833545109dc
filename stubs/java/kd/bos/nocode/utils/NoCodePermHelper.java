// Stand-in for the platform's class kd.bos.nocode.utils.NoCodePermHelper.
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import standin.Platform;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Grants: records "perms".<userId>.<formId> = {"items": ["view","input","edit","delete"],
 * "records": [pk...] (data permission limited to these rows; absent: all), "noViewFields": [...]}.
 * Shares: records "shares".<shareId> = {"appId", "formId", "view": bool, "add": bool,
 * "mode": "INPUT_ONCE|INPUT_USER_DEFINE", "userDefineInput": n, "phoneInput": bool, "config": {...}}.
 * A share id may carry a suffix after "_".
 */
public class NoCodePermHelper {
    private static JSONObject grant(String formId) {
        JSONObject user = Platform.group("perms").getJSONObject(RequestContext.get().getUserId());
        return user == null || formId == null ? null : user.getJSONObject(formId);
    }

    public static boolean checkFuncPermInNoCode(FuncPermItemEnum item, String formId) {
        JSONObject grant = grant(formId);
        return grant != null && grant.getJSONArray("items") != null && grant.getJSONArray("items").contains(item.name());
    }

    private static boolean dataPerm(String formId, Object pkId) {
        JSONObject grant = grant(formId);
        if (grant == null) {
            return false;
        }
        JSONArray records = grant.getJSONArray("records");
        return records == null || pkId == null || records.stream().anyMatch(r -> String.valueOf(r).equals(String.valueOf(pkId)));
    }

    public static boolean checkDataEditPermInNoCode(String formId, Object pkId) {
        return dataPerm(formId, pkId);
    }

    public static boolean checkDataDelPermInNoCode(String formId, Object pkId) {
        return dataPerm(formId, pkId);
    }

    public static boolean checkDataPermInNoCode(String formId, Object pkId) {
        return dataPerm(formId, pkId);
    }

    public static Set<String> getNoViewFieldPermSet(String formId) {
        JSONObject grant = grant(formId);
        Set<String> fields = new TreeSet<>();
        if (grant != null && grant.getJSONArray("noViewFields") != null) {
            grant.getJSONArray("noViewFields").forEach(f -> fields.add(f.toString()));
        }
        return fields;
    }

    private static JSONObject share(String shareId) {
        return shareId == null ? null : Platform.group("shares").getJSONObject(shareId.split("_")[0]);
    }

    public static boolean isShare(String appId, String formId, String shareId) {
        JSONObject share = share(shareId);
        return share != null && (appId == null || appId.equals(share.getString("appId")))
                && (formId == null || formId.equals(share.getString("formId")));
    }

    public static boolean isViewShare(String shareId) {
        JSONObject share = share(shareId);
        return share != null && share.getBooleanValue("view");
    }

    public static boolean isAddShare(String shareId) {
        JSONObject share = share(shareId);
        return share != null && share.getBooleanValue("add");
    }

    public static ShareInputMode getAddShareMode(String shareId) {
        JSONObject share = share(shareId);
        return share == null || share.getString("mode") == null ? null : ShareInputMode.valueOf(share.getString("mode"));
    }

    public static int getUserDefineInput(String shareId) {
        JSONObject share = share(shareId);
        return share == null ? 0 : share.getIntValue("userDefineInput");
    }

    public static boolean phoneInput(String shareId) {
        JSONObject share = share(shareId);
        return share != null && share.getBooleanValue("phoneInput");
    }

    public static Map<String, Object> getShareConfig(String shareId) {
        JSONObject share = share(shareId);
        return share == null ? null : share.getJSONObject("config");
    }
}
