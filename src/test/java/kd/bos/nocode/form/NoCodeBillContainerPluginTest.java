/*
 * Drives the bill container plugin through JSON scenarios and checks the journal lines they
 * produce. Each case loads the bill fixture, applies a change to it, appends UI steps and matches
 * journal text in order. Cases cover opening, save and submit, nested saves that call back their
 * opener, new, copy, delete, edit, business buttons, workflow locks, share limits and permission
 * checks.
 */
package kd.bos.nocode.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import standin.Host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs B1-B10: the README's example opens a bill; containers/bill.json opens record 1 of form f1 (table nc_order) for user 1001; each case changes it and adds steps. */
class NoCodeBillContainerPluginTest {
    private static final String SAVE = "{step:'click',key:'btnsave'}";

    private static List<String> run(Consumer<JSONObject> change, String... steps) {
        // The fixture is read fresh on every call, so a change made by one case never leaks into
        // another.
        try (InputStream in = NoCodeBillContainerPluginTest.class.getResourceAsStream("/containers/bill.json")) {
            JSONObject scenario = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The change runs first, then the given steps are added after the fixture's own steps.
            change.accept(scenario);
            for (String step : steps) {
                scenario.getJSONArray("steps").add(JSON.parseObject(step));
            }
            return Host.run(scenario);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String click(String key) {
        return "{step:'click',key:'" + key + "'}";
    }

    private static String name(String value) {
        return "{step:'setValue',field:'name',value:'" + value + "'}";
    }

    private static JSONObject params(JSONObject s) {
        return s.getJSONObject("form").getJSONObject("params");
    }

    private static JSONObject records(JSONObject s, String group) {
        return s.getJSONObject("platform").getJSONObject(group);
    }

    private static void lock(JSONObject s, String pk) {
        // Adds a locked workflow entry for form f1 and the given record key.
        s.getJSONObject("platform").getJSONArray("wfInfos").add(JSON.parseObject("{entityNumber:'f1',locked:true,businessKey:'" + pk + "'}"));
    }

    /** Each part is found in a journal line, in this order. */
    private static void seq(List<String> journal, String... parts) {
        // Each part is sought from the line after the previous match, so two parts can't share a
        // line: for lines "a", "b x", "c" the parts "x", "c" pass, but "x", "b" fail.
        int at = 0;
        for (String part : parts) {
            while (at < journal.size() && !journal.get(at).contains(part)) {
                at++;
            }
            assertTrue(at++ < journal.size(), part + " not in order in " + journal);
        }
    }

    private static void none(List<String> journal, String part) {
        assertTrue(journal.stream().noneMatch(l -> l.contains(part)), part + " in " + journal);
    }

    @Test
    void b1OpensTheBillInTheContentPanel() throws IOException {
        // The example file opens record 1 of f1 in EDIT status in the content panel.
        seq(Host.run(JSON.parseObject(Files.readString(Path.of("examples/open-bill.json")))),
                "showForm {\"formId\":\"f1\",\"pageId\":\"page100002\",\"pkId\":1,\"status\":\"EDIT\",\"target\":\"contentpanel\"");
        // A nested open in VIEW gives save and submit one control state and edit another, hides
        // the operate panel and shows the form in VIEW.
        seq(run(s -> params(s).fluentPut("nested", true).put("Status", "VIEW")),
                "setControlState [{\"k\":\"btnsubmit\",\"v\":\"4\"},{\"k\":\"btnsave\",\"v\":\"4\"},{\"k\":\"btnedit\",\"v\":\"1\"}]",
                "setStatus root VIEW", "setVisible root false [\"operatepanel\"]", "\"status\":\"VIEW\"");
        // A non-numeric pk and a pk with no record both end at once with only the not-found error.
        assertEquals(List.of("showErrorNotification 数据不存在。"), run(s -> params(s).put("pkId", "x")));
        assertEquals(List.of("showErrorNotification 数据不存在。"), run(s -> params(s).put("pkId", "99")));
    }

    @Test
    void b2SavesAndSubmits() {
        // Saving a changed name runs save in editsubmit mode, updates the row, reports success and
        // then sets the pk on root.
        seq(run(s -> { }, name("AA"), SAVE), "save {\"wf_trigger_mode\":\"editsubmit\"}",
                "db update nc_order set name = ?", "保存成功", "sendFormAction", "addAction root setPkId [\"1\"]");
        // With a mobile user agent, submit removes the page's actions and adds mobSaveSuccess to
        // root.
        seq(run(s -> s.getJSONObject("user").put("userAgent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148"),
                click("btnsubmit")), "removeAction page", "sendFormAction", "addAction root mobSaveSuccess");
        // When the runtime metadata has changed, save is refused with the version-changed error
        // before any operation runs.
        List<String> changed = run(s -> records(s, "forms").getJSONObject("f1").put("runtimeMetaChanged", true), SAVE);
        seq(changed, "showErrorNotification 抱歉，您当前编辑【订单】的版本已经发生了变更，请重新打开页面。");
        none(changed, "operation");
    }

    @Test
    void nestedSaveCallsBackTheOpener() {
        // Opened nested from an opener page, returning the name field to control ref1 on save.
        Consumer<JSONObject> nested = s -> { s.getJSONObject("form").put("parent", JSON.parseObject("{formId:'f1',pageId:'opener',pkId:2}"));
            params(s).fluentPut("nested", true).fluentPut("Status", "EDIT").fluentPut("saveCallbackProps", "name").put("controlKey", "ref1"); };
        // addRef calls refreshRefList on the opener's ref1 with the saved pk and name, closes this
        // page and sends the opener's actions.
        seq(run(nested.andThen(s -> params(s).put("nestedType", "addRef")), name("R"), SAVE), "db update nc_order set name = ?",
                "addAction opener InvokeControlMethod {\"key\":\"ref1\",\"methodname\":\"refreshRefList\",\"args\":[{\"pkId\":\"1\",\"name\":\"R\"}]}",
                "addAction root closeWindow {\"pageId\":\"root\"}", "sendFormAction opener");
        // showInfo refreshes the opener's view instead of calling a control method.
        seq(run(nested.andThen(s -> params(s).put("nestedType", "showInfo")), SAVE), "updateView opener", "sendFormAction opener",
                "addAction root closeWindow");
    }

    @Test
    void b3SaveAndNewB6NewAndTheirMissingOperations() {
        // Without a pk the bill opens as ADDNEW, and save-and-new inserts in newsubmit mode.
        seq(run(s -> params(s).remove("pkId"), name("N"), click("btnsaveandnew")),
                "setStatus root ADDNEW", "saveandnew {\"wf_trigger_mode\":\"newsubmit\"}", "db insert into nc_order (name, id)", "sendFormAction");
        // New, then save without a name, is refused by the required name field.
        seq(run(s -> { }, click("btnnew"), SAVE), " new {}", "ADDNEW", "showErrorNotification name 必须填写。");
        // Removing an operation from the form makes its button throw an error naming that
        // operation.
        seq(run(s -> records(s, "forms").getJSONObject("f1").getJSONObject("operations").remove("saveandnew"), click("btnsaveandnew")),
                "exception KDException: f1 业务对象未配置保存并新建操作。");
        seq(run(s -> records(s, "forms").getJSONObject("f1").getJSONObject("operations").remove("new"), click("btnnew")),
                "exception KDException: f1 业务对象未配置新建操作。");
    }

    @Test
    void b4SaveAndCopyB5Copy() {
        // Save-and-copy updates the current record first, then copies it into an ADDNEW bill.
        seq(run(s -> { }, click("btnsaveandcopy")), " save ", "db update", " copy {}", "ADDNEW", "sendFormAction");
        // A copy made from VIEW keeps the fixture's amount of 5 and inserts in newsubmit mode
        // together with a create-date field.
        seq(run(s -> params(s).put("Status", "VIEW"), click("btncopy"), name("C"), SAVE),
                " copy {}", "ADDNEW", "save {\"wf_trigger_mode\":\"newsubmit\"}", "(name, amount, nocodecreatedatefield, id) values (?, ?, ?, ?) [\"C\",5");
    }

    @Test
    void b7DeletesClosesAndRemovesWorkflowInfo() {
        // A workflow entry for record 1 makes delete also remove the workflow info; the final
        // query shows only record 2 left.
        List<String> journal = run(s -> s.getJSONObject("platform").getJSONArray("wfInfos").add(JSON.parseObject("{entityNumber:'f1',businessKey:'1'}")),
                click("btndel"), "{step:'query',sql:'select id from nc_order'}");
        seq(journal, " delete {}", "db delete from nc_order where id = ? [1] 1", "addAction root closeWindow {\"pageId\":\"root\"}",
                "wf deleteWfInfo nc_order 1 true", "query [{\"id\":2}]");
    }

    @Test
    void b8EditsAndReloads() {
        // Edit from VIEW switches to EDIT, reloads the data and sends the updated view.
        seq(run(s -> params(s).put("Status", "VIEW"), click("btnedit")), "setStatus root VIEW", "setStatus root EDIT",
                "afterLoadData page", "setControlState [{\"k\":\"amount\",\"v\":\"1\"}]", "updateView", "EDIT", "sendFormAction");
    }

    @Test
    void b9BusinessButtonB10Close() {
        // The form meta declares one business button, bizbtn_a, with its caption.
        List<String> journal = run(s -> records(s, "forms").getJSONObject("f1").put("meta",
                        JSON.parseObject("{formmeta:{Items:[{_Type_:'NoCodeBizButtonAp',Key:'bizbtn_a',Name:'审核'}]}}")),
                "{step:'onGetControl',key:'bizbtn_a'}", "{step:'onGetControl',key:'bizbtn_b'}", "{step:'onGetControl',key:'btnsave'}",
                "{step:'closedCallBack',actionId:'other'}", "{step:'closedCallBack',actionId:'close'}");
        // Only the declared button yields a control, carrying pk, caption and parent page; other
        // keys give none, and only the close callback closes root.
        assertEquals(List.of("control bizbtn_a NoCodeBizButton pkId=1 operationCaption=审核 parentPageId=page100002", "control bizbtn_b none", "control btnsave none", "close root"),
                journal.subList(journal.size() - 4, journal.size()));
    }

    @Test
    void workflowLockRefusesSaveEditAndDelete() {
        // With record 1 locked, edit shows the lock tip and returns to VIEW, and the edit and
        // delete lock errors follow.
        seq(run(s -> lock(s, "1"), click("btnedit"), click("btndel")), "showTipNotification 流程锁定中，不可编辑。", "setStatus root VIEW",
                "showErrorNotification 流程锁定中，不可编辑。", "showErrorNotification 流程锁定中，不可删除。", "setStatus root VIEW");
        // the run's first new record gets id 100003: saved, then locked, a second save is refused
        List<String> journal = run(s -> { params(s).remove("pkId"); lock(s, "100003"); }, name("L"), SAVE, SAVE);
        seq(journal, "db insert", "showErrorNotification 流程锁定中，不可编辑。");
        // Only the first save reached an operation.
        assertEquals(1, journal.stream().filter(l -> l.startsWith("operation")).count());
    }

    @Test
    void shareInputLimitAndShareRecord() {
        // A new bill opened through a share id in the query string.
        Consumer<JSONObject> share = s -> { params(s).remove("pkId"); params(s).put("Status", "ADDNEW"); s.getJSONObject("user").put("queryString", "a=1&noCodeShareId=s1_9"); };
        String record = "insert into bos_nocode_share_record values (7, '10.0.0.1', 's1', 1)";
        // With an earlier submission in the default share mode, the new bill is switched to VIEW.
        seq(run(share.andThen(s -> s.getJSONArray("sql").add(record))), "setStatus root VIEW", "\"status\":\"VIEW\"");
        // A user-defined limit of two lets a second submission save; its row records the new
        // record id 100003.
        seq(run(share.andThen(s -> { s.getJSONArray("sql").add(record); records(s, "shares").getJSONObject("s1").fluentPut("mode", "INPUT_USER_DEFINE").put("userDefineInput", 2); }),
                name("S"), SAVE), "setStatus root ADDNEW", "db insert into nc_order", "db insert into bos_nocode_share_record (ip, shareid, recordid, id) values (?, ?, ?, ?) [\"10.0.0.1\",\"s1\",100003");
        // With phone input, the row records the user's cached phone in place of the IP.
        seq(run(share.andThen(s -> { records(s, "shares").getJSONObject("s1").put("phoneInput", true);
            s.getJSONObject("platform").put("cache", JSON.parseObject("{'1001':'13800000000'}")); }), name("S"), SAVE),
                "values (?, ?, ?, ?) [\"13800000000\",\"s1\"");
        // With no earlier row, the first save records one, and a second new bill's save hits the
        // maximum-count error.
        seq(run(share, name("S"), SAVE, click("btnnew"), name("T"), SAVE), "db insert into bos_nocode_share_record", " new {}",
                "showErrorNotification 你已达到最大填写次数，不允许再次提交。");
    }

    @Test
    void shareEditTimeLimit() {
        Consumer<JSONObject> share = s -> { s.getJSONObject("user").put("queryString", "noCodeShareId=s1");
            // Records stay editable for one day: 86400000 ms is 24 x 60 x 60 x 1000.
            records(s, "shares").getJSONObject("s1").put("config", JSON.parseObject("{editType:'hasEndDate',editTimeLimit:86400000}")); };
        // Record 2 is past the limit: save and edit are both refused and no operation runs.
        List<String> old = run(share.andThen(s -> params(s).put("pkId", "2")), SAVE, click("btnedit"));
        seq(old, "showErrorNotification 保存失败，已超出记录可修改时间。", "showErrorNotification 无法编辑，已超出记录可修改时间。");
        none(old, "operation");
        // Record 1 is still within the limit, so edit reloads it.
        seq(run(share, click("btnedit")), "afterLoadData page", "setStatus page");
    }

    @Test
    void inputUserOfAUserTaskPassesThePermissionCheck() {
        // User 1002 opens record 1 as an input task of process 500, with no target form id.
        Consumer<JSONObject> task = s -> { s.getJSONObject("user").put("userId", "1002"); params(s).remove("targetFormId");
            params(s).fluentPut("procInstId", "500").fluentPut("userTaskActivityId", "input1").put("userTaskBusinessKey", "1"); };
        // When the task's current user is the same user, submit saves with model m1 and completes
        // task 700.
        seq(run(task.andThen(s -> params(s).put("userTaskCurrentUserId", "1002")), name("U"), click("btnsubmit")),
                "showForm {\"formId\":\"f1\"", "save {\"wf_trigger_mode\":\"editsubmit\",\"wf_trigger_modelId\":\"m1\"}", "db update", "wf completeTask 700 handle");
        // A different current user leaves the bill in VIEW and save is refused.
        seq(run(task.andThen(s -> params(s).put("userTaskCurrentUserId", "1003")), SAVE),
                "setStatus root VIEW", "showForm", "showErrorNotification 权限不足。");
    }

    @Test
    void permissionRefusal() {
        // Without any grant, user 1002 gets the permission error and the form is never shown.
        List<String> journal = run(s -> s.getJSONObject("user").put("userId", "1002"), SAVE);
        seq(journal, "setStatus root EDIT", "showErrorNotification 权限不足。");
        none(journal, "showForm");
        // An app whose template is app lets the same user open the form.
        seq(run(s -> { s.getJSONObject("user").put("userId", "1002"); s.getJSONObject("platform").put("apps", JSON.parseObject("{app1:{template:'app'}}")); }),
                "setStatus root EDIT", "showForm");
        // A share set to view opens the form but refuses save.
        seq(run(s -> { s.getJSONObject("user").fluentPut("userId", "1002").put("queryString", "noCodeShareId=s1");
            records(s, "shares").getJSONObject("s1").put("config", JSON.parseObject("{viewEdit:'view'}")); }, SAVE),
                "showForm", "showErrorNotification 权限不足。");
        Consumer<JSONObject> share = s -> s.getJSONObject("user").fluentPut("userId", "1002").put("queryString", "noCodeShareId=s1");
        // A share with no view or edit setting refuses the open.
        journal = run(share);
        seq(journal, "setStatus root EDIT", "showErrorNotification 权限不足。");
        none(journal, "showForm");
        // A share set to edit shows the form.
        seq(run(share.andThen(s -> records(s, "shares").getJSONObject("s1").put("config", JSON.parseObject("{viewEdit:'edit'}")))), "showForm");
    }

    @Test
    void auditTaskReloadsTheBillInEditAfterItsSave() {
        // A locked record with an audit task, opened in VIEW.
        List<String> journal = run(s -> { lock(s, "1"); params(s).fluentPut("procInstId", "500").fluentPut("taskId", "800").put("Status", "VIEW"); },
                name("AU"), SAVE);
        // The save runs with its message turned off, and the bill reloads in EDIT.
        seq(journal, "setStatus root EDIT", "save {\"isshowmessage\":\"false\"", "db update", "setStatus root EDIT",
                "afterLoadData page", "updateView", "setStatus page", "sendFormAction");
        none(journal, "保存成功");
    }
}
