/*
 * Runs the nested bill container plugin on JSON scenarios read from src/test/resources/nested
 * through Host.run, then checks the journal lines that come back. Each test loads one scenario,
 * runs it, then changes its form params in place and runs it again, so every later run also
 * carries all the earlier edits. The shown helper finds the showForm line and returns the custom
 * params handed to the bill opened in the content panel.
 */
package kd.bos.nocode.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.mvc.SessionManager;
import org.junit.jupiter.api.Test;
import standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoCodeNestedBillContainerPluginTest {
    /**
     * The file is read again on every call, so edits made in one test never reach another test.
     */
    private static JSONObject scenario(String name) throws Exception {
        return JSON.parseObject(Files.readString(Path.of("src/test/resources/nested/" + name)));
    }

    /**
     * Returns the live params object, so a put or remove on it changes what the next Host.run
     * receives.
     */
    private static JSONObject params(JSONObject scenario) {
        return scenario.getJSONObject("form").getJSONObject("params");
    }

    /** The custom params of the bill shown in the container. */
    private static JSONObject shown(List<String> lines) {
        // "showForm " is 9 characters long, so substring(9) keeps only the JSON payload;
        // orElseThrow fails the test when no bill was shown.
        String line = lines.stream().filter(l -> l.startsWith("showForm ")).findFirst().orElseThrow();
        JSONObject shown = JSON.parseObject(line.substring(9));
        assertEquals("contentpanel", shown.getString("target"));
        return shown.getJSONObject("params");
    }

    @Test
    void openShowsTheBillWithItsButtonRules() throws Exception {
        JSONObject scenario = scenario("open.json");
        List<String> lines = Host.run(scenario);
        // The control-state action must be the very first journal line, with btnsave at state 1
        // before btnsubmit at state 4.
        assertEquals("addAction nest1 setControlState [{\"k\":\"btnsave\",\"v\":\"1\"},{\"k\":\"btnsubmit\",\"v\":\"4\"}]", lines.get(0));
        assertTrue(lines.contains("setStatus nest1 EDIT"), lines::toString);
        JSONObject params = shown(lines);
        assertTrue(params.getBooleanValue("nested"));
        JSONArray rules = params.getJSONArray("buttonRules");
        assertEquals(JSON.parseObject("{'affectfldkeys':'title','expression':{'id':'r1','expression':'amount > 1000'},'formid':'f1001','ruletype':'1'}"),
                rules.getJSONObject(0));
        JSONObject hide = rules.getJSONObject(1);
        assertEquals("remark", hide.getString("affectfldkeys"));
        // trueaction holds a JSON string rather than an array, so it is parsed a second time;
        // collecting "actionType fieldName" pairs into a set makes the check ignore their order.
        Set<String> actions = JSON.parseArray(hide.getString("trueaction"), JSONObject.class).stream()
                .map(o -> o.getString("actionType") + " " + o.getString("fieldName")).collect(Collectors.toSet());
        assertEquals(Set.of("4 remark", "5 title", "3 amount", "1 period_enddate"), actions);

        // The value field inside inputContent is itself an escaped JSON array, so the string nests
        // three levels of quoting.
        params(scenario).put("inputContent", "{\"value\":[{\"fieldName\":\"title\",\"compareType\":\"disabled\",\"value\":\"[{\\\"valueType\\\":1,\\\"fieldValue\\\":\\\"差旅\\\"}]\"}]}");
        rules = shown(Host.run(scenario)).getJSONArray("buttonRules");
        // The fieldValue appears twice, joined by @@ and followed by the valueType 1.
        assertEquals("{\"valueType\":1,\"value\":\"'差旅'@@'差旅'@@1\"}", rules.getJSONObject(0).getString("expression"));
        // After this edit the hide rule affects three comma-separated fields instead of only
        // remark.
        assertEquals(3, rules.getJSONObject(1).getString("affectfldkeys").split(",").length);

        params(scenario).put("inputContent", "");
        // An empty inputContent drops the buttonRules key entirely, rather than giving an empty
        // array.
        assertNull(shown(Host.run(scenario)).get("buttonRules"));

        // Without targetFormId the run ends with the exception as the last journal line.
        params(scenario).remove("targetFormId");
        lines = Host.run(scenario);
        assertEquals("exception KDBizException: need targetFormId param", lines.get(lines.size() - 1));
    }

    @Test
    void saveWritesTheParentRefreshesItAndStartsTheWorkflow() throws Exception {
        JSONObject scenario = scenario("save.json");
        List<String> lines = Host.run(scenario);
        // The generated expense id is only known after the run, so it is read from the parent
        // view's model in the current session.
        Object id = SessionManager.getCurrent().getView("parent1").getModel().getValue("expenseid");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("db insert into nc_expense") && l.contains("[\"出差报销\",520," + id + "]")), lines::toString);
        // The bound values are the title, the new id and the parent key 7001.
        assertTrue(lines.contains("db update nc_trip set title = ?, expenseid = ? where id = ? [\"北京出差\"," + id + ",7001] 1"));
        assertTrue(lines.contains("updateView parent1"));
        assertTrue(lines.contains("setDataChanged parent1 false"));
        // The workflow's businessKey is the parent key 7001, in text form.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("processStarted") && l.endsWith("{\"processDefinitionId\":8001,\"businessKey\":\"7001\",\"source\":\"bizOperate\"}")));
        assertEquals("addAction nest1 closeWindow {\"pageId\":\"nest1\"}", lines.get(lines.size() - 1));

        // With refresh off the parent row is still written, but the parent view is not reloaded.
        params(scenario).put("refresh", false);
        lines = Host.run(scenario);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("db update nc_trip")));
        assertFalse(lines.contains("updateView parent1"));

        // With update off nothing is written to nc_trip; the id is set on the parent view instead
        // and marked as a data change.
        params(scenario).putAll(JSON.parseObject("{'update':false,'refresh':true,'refreshAll':false}"));
        lines = Host.run(scenario);
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("db update nc_trip")));
        assertTrue(lines.contains("setValue parent1 expenseid " + id + " dataChanged=true"));

        // putAll keeps refresh true and refreshAll false from the run before; with parentPkId 7999
        // the update reports failure, no process starts, and the window still closes last.
        params(scenario).putAll(JSON.parseObject("{'update':true,'parentPkId':7999}"));
        lines = Host.run(scenario);
        assertTrue(lines.contains("showErrorNotification 更新关联表单记录值失败。"));
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("processStarted")));
        assertEquals("addAction nest1 closeWindow {\"pageId\":\"nest1\"}", lines.get(lines.size() - 1));
    }
}
