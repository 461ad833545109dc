/*
 * Tests the workflow designer's node sync and convert classes on the models in
 * /wfdesigner/model.json. run puts in one step and returns the journal from Host.run. sync runs a
 * class from sync.node on model m1, which leaves the node's variables first and its errors second.
 * convert runs an action of WfModelDeleteBillConvert and returns only the first line. Assertions
 * replace double quotes with single ones so the expected JSON can be written readably.
 */
package kd.bos.nocode.wf.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class WfDesignerTest {
    private static final String PKG = "kd.bos.nocode.wf.designer.";

    /** Runs one step on the models of wfdesigner/model.json. */
    private static List<String> run(String step) throws IOException {
        try (InputStream in = WfDesignerTest.class.getResourceAsStream("/wfdesigner/model.json")) {
            JSONObject scenario = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            scenario.put("steps", JSON.parseArray("[" + step + "]"));
            return Host.run(scenario);
        }
    }

    private static List<String> sync(String type, String node) throws IOException {
        // Model and oldModel are both m1, so the sync sees no change between them.
        return run("{'step':'wfSync','class':'" + PKG + "sync.node." + type + "','model':'m1','oldModel':'m1','node':'" + node + "'}");
    }

    private static String convert(String action, String node, String oldModel) throws IOException {
        return run("{'step':'wfConvert','class':'" + PKG + "convert.node.WfModelDeleteBillConvert','action':'" + action
                + "','model':'m1','node':'" + node + "'" + (oldModel == null ? "" : ",'oldModel':'" + oldModel + "'") + "}").get(0);
    }

    @Test
    void approvalNodeGivesItsVariables() throws IOException {
        List<String> journal = sync("WfModelAuditSync", "audit1");
        // The approval node gives four variables; only the decision result is a combo flagged
        // isResult, and it lists its value items.
        assertEquals("wfVars audit1 [{'caption':'[文本]节点名称','number':'audit1_name','value':'${proc.audit1_name}','type':'text','nodeId':'audit1'},"
                + "{'caption':'[人员]审批人','number':'audit1_assignee','value':'${proc.audit1_assignee}','type':'user','nodeId':'audit1'},"
                + "{'caption':'[选项][单选]审批结果','number':'audit1AuditNumber','value':'${proc.audit1AuditNumber}','type':'combo','nodeId':'audit1',"
                + "'isResult':true,'valueItems':[{'name':{'zh_CN':'同意'},'value':'Consent'}]},"
                + "{'caption':'[文本]审批意见','number':'audit1AuditComment','value':'${proc.audit1AuditComment}','type':'text','nodeId':'audit1',"
                + "'cannotAssign':false}]", journal.get(0).replace('"', '\''));
        assertEquals("wfErrors audit1 []", journal.get(1));
    }

    @Test
    void approvalNodeMistakes() throws IOException {
        assertEquals("wfErrors audit2 [{'type':'error','msg':'名称不能为空','prop':'name'},{'type':'error','msg':'审批人只能关联人员类型','prop':'participant'},"
                + "{'type':'error','msg':'待审批时通知内容不能为空','prop':'notifyApproverMsg'},{'type':'error','msg':'决策项不能为空','prop':'decisionOptions'}]",
                sync("WfModelAuditSync", "audit2").get(1).replace('"', '\''));
        // Decision option errors are nested under the option ids: duplicate names mark both A and
        // B, C has an empty name, and D has an empty message.
        assertEquals("wfErrors audit3 [{'type':'error','msg':'存在失效的审批人','prop':'participant'},"
                + "{'msg':{'A':[{'msg':'决策名称不能重复','prop':'name','type':'error'}],'B':[{'msg':'决策名称不能重复','prop':'name','type':'error'}],"
                + "'C':[{'type':'error','msg':'决策名称不能为空','prop':'name'}],'D':[{'type':'error','msg':'消息内容不能为空','prop':'message'}]},"
                + "'prop':'decisionOptions','type':'error'}]", sync("WfModelAuditSync", "audit3").get(1).replace('"', '\''));
    }

    @Test
    void deleteNodeVariablesAndErrors() throws IOException {
        // A delete node gives only its name variable and, for del1, no errors.
        assertEquals(List.of("wfVars del1 [{\"caption\":\"[文本]节点名称\",\"number\":\"del1_name\",\"value\":\"${proc.del1_name}\",\"type\":\"text\",\"nodeId\":\"del1\"}]",
                "wfErrors del1 []"), sync("WfModelDeleteBillSync", "del1"));
        String err = "{\"type\":\"error\",\"msg\":\"%s\",\"prop\":\"%s\"}";
        assertEquals("wfErrors del2 [" + String.format(err, "关联的表单记录失效", "refNodeId") + "]", sync("WfModelDeleteBillSync", "del2").get(1));
        assertEquals("wfErrors del3 [" + String.format(err, "关联的表单为人员或组织，数据不能删除", "refNodeId") + "]", sync("WfModelDeleteBillSync", "del3").get(1));
        assertEquals("wfErrors del4 [" + String.format(err, "名称不能为空", "name") + "," + String.format(err, "选择表单记录不能为空", "refNodeId") + "]",
                sync("WfModelDeleteBillSync", "del4").get(1));
    }

    @Test
    void deleteNodeDisplay() throws IOException {
        assertEquals("wfDisp {'documentation':'删掉请假单','id':'del1','inParams':[],'name':'删除','outParams':[],'refNodeId':'填写（请假单）'}",
                convert("disp", "del1", null).replace('"', '\''));
    }

    @Test
    void deleteNodeSave() throws IOException {
        String node = "'documentation':'删掉请假单','formId':'f_leave','id':'del1','inParams':[%s],'name':'删除','outParams':[],'refNodeId':'input1'}";
        // oldModel "same" gives version 3 and empty inParams; "changed" gives version 4 and builds
        // the four deleteBill params. The expected keys are in alphabetical order.
        assertEquals("wfSave {'autoService':{'methodName':'deleteBill','version':3}," + String.format(node, ""),
                convert("save", "del1", "same").replace('"', '\''));
        assertEquals("wfSave {'autoService':{'methodName':'deleteBill','version':4}," + String.format(node, "{'params':[{'number':'businessFormId',"
                + "'value':'f_leave'},{'number':'businessKey','value':'${execution.businessKey}'},{'number':'refFormId','value':'f_leave'},"
                + "{'number':'pkIds','value':'${proc.input1_id}'}]}"), convert("save", "del1", "changed").replace('"', '\''));
        // For del5 the pkIds come from the id of the query node's data set instead of a form
        // record.
        assertEquals(true, convert("save", "del5", null).contains("{\"number\":\"pkIds\",\"value\":\"${proc.query1QueryDataSet_id}\"}"));
    }

    @Test
    void deleteNodeFixupKeepsFormIdSet() throws IOException {
        // fixup keeps the formId already set on each node, f_keep for del1 and f_gone for del2.
        assertEquals(true, convert("fixup", "del1", null).contains("\"formId\":\"f_keep\""));
        assertEquals(true, convert("fixup", "del2", null).contains("\"formId\":\"f_gone\""));
    }
}
