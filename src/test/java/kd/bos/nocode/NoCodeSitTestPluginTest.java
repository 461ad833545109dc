/*
 * Runs the callgpt scenario from a JSON resource and checks the field value set, the text written
 * to the code editor and the final message.
 */
package kd.bos.nocode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoCodeSitTestPluginTest {
    @Test
    void callgptRunsTheStoredPromptOnTheBillInfo() throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("src/test/resources/nested/callgpt.json")));
        List<String> lines = Host.run(scenario);
        assertTrue(lines.contains("setValue sit1 kdtest_textfield 9001 dataChanged=true"), lines::toString);
        assertTrue(lines.contains("setText kdtest_codeeditap {success=true, data={llmValue=列出下面单据的字段：单据名称：报销单}}"), lines::toString);
        assertEquals("showMessage callgpt成功", lines.get(lines.size() - 1));

        // The scenario is changed in place, so each edit below adds to the ones before.
        scenario.getJSONObject("form").remove("pageCache");
        // Without the page cache, the prompt is built from a different bill's name.
        assertTrue(Host.run(scenario).stream().anyMatch(l -> l.startsWith("setText kdtest_codeeditap {success=true, data={llmValue=列出下面单据的字段：单据名称：采购申请单")));

        scenario.getJSONArray("sql").remove(1);
        // Once the second SQL statement is also gone, the run's only line is the
        // NoSuchElementException.
        assertEquals(List.of("exception NoSuchElementException: No value present"), Host.run(scenario));
    }
}

