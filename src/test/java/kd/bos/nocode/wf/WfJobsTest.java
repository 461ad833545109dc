/*
 * Tests the workflow event listeners and the approval and flow-chart page plugins on the records
 * in /wf/records.json. run sets a form when one is given, replaces the steps and returns the
 * journal from Host.run. Tests compare the whole journal with assertEquals, so any extra or
 * missing line fails.
 */
package kd.bos.nocode.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class WfJobsTest {
    /**
     * %s fills in more params after the fixed entityNumber, businessKey and procInstId.
     */
    private static final String APPROVAL = "{'plugin':'kd.bos.nocode.wf.NoCodeApprovalPlugin','formId':'nc_approval','pageId':'p1',"
            + "'controls':{'iframeap':'kd.bos.form.control.IFrame'},'params':{'entityNumber':'nc_leave','businessKey':'5','procInstId':'9',%s}}";
    private static final String CHART = "{'plugin':'kd.bos.nocode.wf.NoCodeViewFlowChartPlugin','formId':'nc_chart','pageId':'p1',"
            + "'controls':{'iframeap':'kd.bos.form.control.IFrame'},'params':{%s}}";

    /** Runs the steps (and the form, if any) on the records of wf/records.json. */
    private static List<String> run(String form, String steps) throws IOException {
        try (InputStream in = WfJobsTest.class.getResourceAsStream("/wf/records.json")) {
            JSONObject scenario = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (form != null) {
                scenario.put("form", JSON.parseObject(form));
            }
            // The steps are replaced rather than appended, so only the given steps run.
            scenario.put("steps", JSON.parseArray(steps));
            return Host.run(scenario);
        }
    }

    private static String event(String plugin, String source) {
        return "[{'step':'handleEvent','plugin':'kd.bos.nocode.wf." + plugin + "','eventId':1,'variables':'{}','source':" + source + "}]";
    }

    @Test
    void completedTaskIsCached() throws IOException {
        // A completion event with taskId 7 caches TASK_COMPLETE7 with the value completed and 300.
        assertEquals(List.of("cache put TASK_COMPLETE7 completed 300"), run(null, event("CompleteTaskEventListener", "{'taskId':7}")));
    }

    @Test
    void eventWithoutTaskIdCachesNothing() throws IOException {
        assertEquals(List.of(), run(null, event("CompleteTaskEventListener", "{'procInstId':9}")));
    }

    @Test
    void taskNoticeIsRefusedWithoutLicence() throws IOException {
        // Without a licence the notice is dropped and the journal stays empty.
        assertEquals(List.of(), run(null, event("CreateTaskNoticePlugin", "[{'userIds':[1001],'taskId':7}]")));
    }

    private static String msg(String tag, String userIds) {
        // userIds is spliced in as written, so it may mix numbers and strings.
        return "{'step':'msgEvent','plugin':'kd.bos.nocode.wf.NoCodeFlowMsgEventListener','msgId':11,'data':{'tag':'" + tag + "','userIds':" + userIds + "}}";
    }

    @Test
    void noCodeMessageGoesToEachReceiver() throws IOException {
        // The number 1001 and the string '1002' each get a message.
        assertEquals(List.of("ws 1001 WF_MESSAGE_NODE 11 消息中心 请假单已通过 {}", "ws 1002 WF_MESSAGE_NODE 11 消息中心 请假单已通过 {}"),
                run(null, "[" + msg("无代码", "[1001,'1002']") + "]"));
    }

    @Test
    void otherTagOrBadUserSendsNothing() throws IOException {
        // A tag other than 无代码 sends nothing, and neither does the non-numeric user id 'x'.
        assertEquals(List.of(), run(null, "[" + msg("other", "[1001]") + "," + msg("无代码", "['x']") + "]"));
    }

    @Test
    void approvalPageUrl() throws IOException {
        // A taskId gives a view URL with /task/7; an activity with handleState handled gives view
        // with business key 5 and user 1001; an activity with current users gives edit and keeps
        // the list 1001,1002.
        String[][] cases = {
            {"'taskId':'7'", "nocode/a1/detail/f1/5/view/flow/9/task/7/cosmic?pageId=p1"},
            {"'userTaskActivityId':'act1','userTaskBusinessKey':'5','handleState':'handled'", "nocode/a1/detail/f1/5/view/flow/9/cosmic/act1/5/1001?pageId=p1"},
            {"'userTaskActivityId':'act1','userTaskCurrentUserId':'1001,1002'", "nocode/a1/detail/f1/5/edit/flow/9/cosmic/act1/1001,1002?pageId=p1"}};
        for (String[] c : cases) {
            assertEquals(List.of("setSrc iframeap " + c[1]), run(String.format(APPROVAL, c[0]), "[{'step':'afterCreateNewData'}]"));
        }
    }

    @Test
    void approvalPageNeedsEachParameter() throws IOException {
        // Each required parameter is removed in turn, and the exception names the one that is
        // missing.
        for (String name : new String[] {"entityNumber", "businessKey", "procInstId"}) {
            JSONObject form = JSON.parseObject(String.format(APPROVAL, "'taskId':'7'"));
            form.getJSONObject("params").remove(name);
            assertEquals(List.of("exception KDBizException: 缺少参数:" + name + "。"), run(form.toJSONString(), "[{'step':'afterCreateNewData'}]"));
        }
    }

    @Test
    void closeWindowEventClosesView() throws IOException {
        String step = "{'step':'customEvent','key':'iframeap','eventArgs':\"{'content':{'CloseWindow':'%s'}}\"}";
        // CloseWindow false leaves the view open and true closes it, so the journal holds exactly
        // one close line.
        assertEquals(List.of("close p1"), run(String.format(APPROVAL, ""), "[" + String.format(step, "false") + "," + String.format(step, "true") + "]"));
    }

    @Test
    void flowChartUrl() throws IOException {
        assertEquals(List.of("setSrc iframeap nocode/a1/flow/30/9/cosmic"), run(String.format(CHART, "'procInstId':'9'"), "[{'step':'afterCreateNewData'}]"));
    }

    @Test
    void flowChartOfUnknownOrMissingInstanceFails() throws IOException {
        // Instance 99 has no process definition, and a missing procInstId is refused before any
        // lookup.
        assertEquals(List.of("exception KDBizException: 流程定义获取失败:99"), run(String.format(CHART, "'procInstId':'99'"), "[{'step':'afterCreateNewData'}]"));
        assertEquals(List.of("exception KDBizException: 缺少参数:procInstId。"), run(String.format(CHART, ""), "[{'step':'afterCreateNewData'}]"));
    }
}
