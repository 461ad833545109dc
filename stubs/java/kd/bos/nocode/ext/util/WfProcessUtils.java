// Stand-in for the platform's class kd.bos.nocode.ext.util.WfProcessUtils.
package kd.bos.nocode.ext.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.constant.WfConsts;
import standin.Platform;

public final class WfProcessUtils {
    private WfProcessUtils() {
    }

    public static String getToHandleTaskTypeDesc(String category) {
        return "UserTask".equalsIgnoreCase(category) ? "填报" : "审批";
    }

    /** LOCKED when a record of group "wfInfos" (entityNumber, businessKey, locked) locks the record. */
    public static WfConsts.WfLockStatusEnum getWfLockStatus(String formId, Object pkId) {
        String number = String.valueOf(Platform.formNumber(formId));
        for (Object item : Platform.list("wfInfos")) {
            JSONObject info = (JSONObject) item;
            if (number.equalsIgnoreCase(Platform.formNumber(info.getString("entityNumber")))
                    && String.valueOf(pkId).equals(info.getString("businessKey")) && info.getBooleanValue("locked")) {
                return WfConsts.WfLockStatusEnum.LOCKED;
            }
        }
        return WfConsts.WfLockStatusEnum.UNLOCKED;
    }
}
