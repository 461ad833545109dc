// Stand-in runtime: the rule service; builds a bos_nocode_rule row from a rule the designer sends.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.mservice.NoCodeRuleService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class NoCodeRuleServiceImpl implements NoCodeRuleService {
    /**
     * Type 2, a form rule: name (required, at most 50, unique in the form: else error 5001), preCondition, trueAction.
     * Type 1, a business or formula rule: ruleInfo {"valueType", "value"} for the field fieldKey; valueType 1 is a formula
     * (valuetype "1"), 2 looks a value up in another form and needs relationFormId, filterInfos and result. No ruleInfo: null.
     * The dependent and affected keys are the "fieldKey" values found in the condition and in the actions.
     */
    public DynamicObject genRule(Map<String, Object> data, int type) {
        DynamicObject rule = new DynamicObject("bos_nocode_rule");
        Object ruleId = data.get("ruleId");
        rule.set("id", ruleId == null || ruleId.toString().isBlank() ? null : Long.valueOf(ruleId.toString()));
        rule.set("formid", data.get("formId"));
        String name = (String) data.get("name");
        rule.set("name", name);
        if (type == 2) {
            if (name == null || name.isBlank()) {
                throw new KDBizException("name is null");
            }
            if (name.length() > 50) {
                throw new KDBizException("name is too long");
            }
            if (!Db.query("select id from bos_nocode_rule where formid = ? and name = ? and id <> ?", data.get("formId"), name,
                    rule.getPkValue() == null ? 0L : rule.getPkValue()).isEmpty()) {
                throw new KDBizException(new ErrorCode("5001", "规则名称“" + name + "”已存在。"));
            }
            rule.set("ruletype", "0");
            rule.set("valuetype", "");
            rule.set("expression", JSON.toJSONString(data.get("preCondition")));
            rule.set("trueaction", JSON.toJSONString(data.get("trueAction")));
            rule.set("depfldkeys", String.join(",", keys(data.get("preCondition"), new LinkedHashSet<>())));
            rule.set("affectfldkeys", String.join(",", keys(data.get("trueAction"), new LinkedHashSet<>())));
            return rule;
        }
        String ruleInfo = (String) data.get("ruleInfo");
        if (ruleInfo == null || ruleInfo.isBlank()) {
            return null;
        }
        JSONObject info = JSON.parseObject(ruleInfo);
        if (info.getIntValue("valueType") == 2) {
            JSONObject value = info.getJSONObject("value");
            if (value == null || value.getString("relationFormId") == null || value.getString("relationFormId").isBlank()) {
                throw new KDBizException("relationFormId is null");
            }
            if (isEmpty(value.get("filterInfos"))) {
                throw new KDBizException("filterInfos is null");
            }
            if (isEmpty(value.get("result"))) {
                throw new KDBizException("result is null");
            }
        }
        rule.set("ruletype", "1");
        rule.set("valuetype", info.getIntValue("valueType") == 1 ? "1" : "0");
        rule.set("expression", ruleInfo);
        rule.set("depfldkeys", String.join(",", keys(info, new LinkedHashSet<>())));
        rule.set("affectfldkeys", data.get("fieldKey"));
        return rule;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty() || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    private static Set<String> keys(Object json, Set<String> keys) {
        if (json instanceof Map) {
            ((Map<?, ?>) json).forEach((k, v) -> {
                if ("fieldKey".equals(k) && v instanceof String) {
                    keys.add((String) v);
                }
                keys(v, keys);
            });
        } else if (json instanceof Collection) {
            ((Collection<?>) json).forEach(v -> keys(v, keys));
        }
        return keys;
    }
}
