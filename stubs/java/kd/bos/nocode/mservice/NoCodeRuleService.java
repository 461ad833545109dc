// Stand-in for the platform's interface kd.bos.nocode.mservice.NoCodeRuleService.
package kd.bos.nocode.mservice;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.Map;

public interface NoCodeRuleService {
    DynamicObject genRule(Map<String, Object> data, int type);
}
