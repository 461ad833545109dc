/*
 * Reads two keys through NoCodeFormPluginProperty.get in one scenario: a configured key returns
 * its value and an unknown key returns null.
 */
package kd.bos.nocode.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import standin.Host;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NoCodeFormPluginPropertyTest {
    @Test
    void getReadsTheConfigFile() {
        String call = "{'step':'call','class':'kd.bos.nocode.config.NoCodeFormPluginProperty','method':'get','args':['%s']}";
        // fastjson's parser accepts single quotes, so the steps need no escaping.
        JSONObject scenario = JSON.parseObject("{'steps':[" + call.formatted("nocode_ips") + "," + call.formatted("nocode_none") + "]}");
        assertEquals(List.of("call get 127.0.0.1", "call get null"), Host.run(scenario));
    }
}
