// Stand-in for the platform's class kd.bos.nocode.utils.FormMetaUtil: look-ups in the forms records.
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSONObject;
import standin.Platform;

import java.util.UUID;

public class FormMetaUtil {
    public static String getAppIdByFormId(String formId) {
        JSONObject form = Platform.group("forms").getJSONObject(formId);
        return form == null ? null : form.getString("appId");
    }

    public static String getAppIdByFormNumber(String formNumber) {
        return getAppIdByFormId(Platform.formId(formNumber));
    }

    public static String getFormNumberById(String formId) {
        JSONObject form = Platform.group("forms").getJSONObject(formId);
        return form == null ? null : form.getString("number");
    }

    public static String genIdUrlFriendly() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }
}
