// Stand-in for the platform's interface kd.bos.nocode.ext.defvalue.RuleListener.
package kd.bos.nocode.ext.defvalue;

import java.util.Map;

public interface RuleListener {
    void getBizRule(Map<String, Object> data);

    void getBizRules(Map<String, Object> data);

    void getFormRules(Map<String, Object> data);

    void saveBizRule(Map<String, Object> data);

    void saveFormRule(Map<String, Object> data);

    void deleteFormRule(Long ruleId);

    void deleteBizRule(Map<String, Object> data);
}
