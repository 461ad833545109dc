// Stand-in for the platform's class kd.bos.nocode.utils.NoCodeWorkflowServiceUtil.
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSONObject;
import standin.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoCodeWorkflowServiceUtil {
    /** The process definitions (records "processes": {id, name, number, entityNumber}) bound to the form, given by number or id. */
    public static List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
        String number = Platform.formNumber(entityNumber);
        List<Map<String, Object>> processes = new ArrayList<>();
        for (Object p : Platform.list("processes")) {
            String bound = ((JSONObject) p).getString("entityNumber");
            if (bound != null && (bound.equals(entityNumber) || bound.equals(number))) {
                processes.add((JSONObject) p);
            }
        }
        return processes;
    }
}
