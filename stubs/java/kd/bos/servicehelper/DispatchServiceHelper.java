// Stand-in for the platform's class kd.bos.servicehelper.DispatchServiceHelper.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Db;
import standin.Journal;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        if ("ai".equals(cloudId) && "gai".equals(appId) && "GaiPromptService".equals(serviceName) && "syncCall".equals(methodName)) {
            return GaiPromptService.syncCall(args[0], (String) args[1], (Map<?, ?>) args[2]);
        }
        // Any other service throws in this stub, unlike the platform, which dispatches the call to
        // the named registered service.
        throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }

    /** The AI prompt service: fills the stored prompt's content (table gai_prompt) with the input and the params. */
    static final class GaiPromptService {
        static Map<String, Object> syncCall(Object promptId, String input, Map<?, ?> params) {
            Journal.add("service", "ai/gai/GaiPromptService.syncCall", promptId);
            List<Map<String, Object>> rows = Db.query("select content from gai_prompt where id = ?", promptId);
            Map<String, Object> ret = new LinkedHashMap<>();
            ret.put("success", !rows.isEmpty());
            if (rows.isEmpty()) {
                ret.put("errorMessage", "prompt " + promptId + " not found");
                return ret;
            }
            String text = String.valueOf(rows.get(0).get("content"));
            // No model runs in this stub: the filled prompt itself comes back as llmValue.
            text = text.contains("${input}") ? text.replace("${input}", input) : text + "\n" + input;
            for (Map.Entry<?, ?> param : params.entrySet()) {
                text = text.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("llmValue", text);
            ret.put("data", data);
            return ret;
        }
    }
}
