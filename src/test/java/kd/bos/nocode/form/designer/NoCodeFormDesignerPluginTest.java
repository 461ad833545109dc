/*
 * Tests the form designer plugin on src/test/resources/designer/base.json. run parses form f1's
 * saved metadata, which is stored as a JSON string, merges RULES into it, lets a test edit it, and
 * hands that object to every step that has a content key. A second consumer can change the whole
 * scenario before Host.run. Assertions read the journal, and some also read back platform or
 * page-cache state after the run.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The form designer's jobs D1-D7, D19-D22, D26, D27, each run on the shared scenario designer/base.json. */
class NoCodeFormDesignerPluginTest {
    /**
     * RULES holds display rule 11, named 必填, which acts on cust with action type 1; biz rule 13 on
     * cust, which looks up f2; and a formula for title. The tests later expect these ids to be
     * kept or removed.
     */
    static final String RULES = "{'id':'f1','displayRules':[{'ruleId':'11','name':'必填','formId':'f1','preCondition':[{'fieldKey':'title'}],"
            + "'trueAction':[{'actionType':1,'fieldKey':'cust'}]}],'bizRules':[{'ruleId':'13','fieldKey':'cust','formId':'f1',"
            + "'ruleInfo':'{\"valueType\":2,\"value\":{\"relationFormId\":\"f2\",\"filterInfos\":[{\"fieldKey\":\"name\"}],\"result\":[\"name\"]}}'}],"
            + "'formulaRules':{'title':'{\"valueType\":1,\"value\":\"2+2\"}'}}";

    static JSONObject base() throws Exception {
        return JSON.parseObject(Files.readString(Path.of("src/test/resources/designer/base.json")));
    }

    /** The open form, then the steps; a step with "content": true carries the saved form with the rules, changed by edit. */
    static List<String> run(Consumer<JSONObject> scenario, Consumer<JSONObject> edit, String steps) throws Exception {
        JSONObject s = base();
        // The meta string is parsed into a new object, so edits to content leave the stored meta
        // in s unchanged.
        JSONObject content = JSON.parseObject(s.getJSONObject("platform").getJSONObject("forms").getJSONObject("f1").getString("meta"));
        content.putAll(JSON.parseObject(RULES));
        edit.accept(content);
        for (Object step : JSON.parseArray(steps)) {
            // content:true in a step string only marks the step; the value is replaced by the
            // edited metadata object.
            if (((JSONObject) step).containsKey("content")) {
                ((JSONObject) step).put("content", content);
            }
            s.getJSONArray("steps").add(step);
        }
        // The scenario consumer runs after the steps are appended, so it sees the finished
        // scenario.
        scenario.accept(s);
        return Host.run(s);
    }

    static List<String> run(String steps) throws Exception {
        return run(s -> { }, c -> { }, steps);
    }

    /** Some line holds all the parts. */
    static boolean has(List<String> journal, String... parts) {
        // All parts must appear in the same line, unlike the substring check in
        // DesignerFieldsTest.
        return journal.stream().anyMatch(l -> List.of(parts).stream().allMatch(l::contains));
    }

    static JSONArray items(JSONObject content) {
        return content.getJSONObject("entitymeta").getJSONArray("Items");
    }

    @Test
    void d1OpenLoadsMetadataRulesAndCaption() throws Exception {
        List<String> j = run("[]");
        assertTrue(has(j, "nocodeformdesigner open [", "\"PropsDisplay\":\"name\"", "\"formulaRules\":{\"title\"", "\"ruleId\":\"11\"",
                "{\"expression\":{\"fieldSource\":\"entitymeta\",\"fieldTypes\":{\"NoCodeTextField\":\"text\",\"NoCodeMulRefBillField_f2\":\"refbill\"}}}"));
        assertTrue(has(j, "executeClientCommand setCaption [\"配置：订单\"]"));
        // With the deploying setting on, afterCreateNewData shows the upgrade notice.
        j = run(s -> s.getJSONObject("platform").getJSONObject("settings").put("deploying", true), c -> { }, "[{'step':'afterCreateNewData'}]");
        assertTrue(has(j, "平台正在进行系统升级"));
    }

    @Test
    void d2SaveWritesRulesMetadataMenuAndLogs() throws Exception {
        // The stored association points at cust; the edit removes item 2, empties the display
        // rules and adds cust2, so save is expected to delete the f1 cust association.
        List<String> j = run(s -> s.getJSONObject("platform").put("associations",
                        JSON.parseArray("[{'sourceFormId':'f1','sourceFieldKey':'cust','targetFormId':'f2','targetFieldKey':'x'}]")),
                c -> { c.getJSONObject("formmeta").put("Name", "销售订单"); items(c).remove(2); c.put("displayRules", new JSONArray());
                    items(c).add(JSON.parseObject("{'Id':'i4','_Type_':'NoCodeMulRefBillField_f2','Key':'cust2'}")); },
                "[{'step':'designer','content':true},{'step':'click','key':'save'},{'step':'query','sql':'select id from bos_nocode_rule where id < 100 order by id'}]");
        assertTrue(has(j, "metadata save f1 nc_order 销售订单"));
        assertTrue(has(j, "association delete f1 cust"));
        // cust2 now sits at index 2; saving splits the f2 suffix off _Type_ into BillEntityId and
        // fills PropsDisplay with name.
        JSONObject cust2 = items(Platform.form("f1").getJSONObject("meta")).getJSONObject(2);
        assertEquals("NoCodeMulRefBillField f2 name", cust2.getString("_Type_") + " " + cust2.getString("BillEntityId") + " " + cust2.getString("PropsDisplay"));
        assertTrue(has(j, "appMeta save app1 [{\"formId\":\"nc_order\",\"name\":{\"zh_CN\":\"销售订单\"}}]"));
        assertTrue(has(j, "opLog 1001 ide1 nc_order save") && has(j, "metaLog f1 nc_order FormDesign Form"));
        assertTrue(has(j, "showSuccessNotification 发布成功。"));
        // Only ids below 100 are listed, so rules created during the run are left out.
        assertTrue(has(j, "query [{\"id\":13}]"), "the deleted form rule 11 and the old formula rule 12 are pruned");
        // A blank rule name makes save fail for that rule, and rule 11 stays in the table.
        j = run(s -> { }, c -> c.getJSONArray("displayRules").getJSONObject(0).put("name", ""),
                "[{'step':'designer','content':true},{'step':'click','key':'save'},{'step':'query','sql':'select id from bos_nocode_rule where id < 100 order by id'}]");
        assertTrue(has(j, "showErrorNotification 请输入规则名称。") && has(j, "query [{\"id\":11},{\"id\":13}]"), "a rule that fails to save is kept");
        // The SAVE bar button and Ctrl+S, keyCode 83, reach the same save as the save click.
        assertTrue(has(run("[{'step':'designerBar','key':'SAVE','content':true}]"), "metadata save f1"));
        assertTrue(has(run("[{'step':'keyDown','ctrl':true,'keyCode':83,'content':true}]"), "metadata save f1"));
    }

    @Test
    void d2SaveWithErrorsShowsThemAndKeepsTheSnapshot() throws Exception {
        // i9 reuses the key title, which makes one validation error.
        List<String> j = run(s -> { }, c -> items(c).add(JSON.parseObject("{'Id':'i9','_Type_':'NoCodeTextField','Key':'title'}")),
                "[{'step':'designer','content':true},{'step':'click','key':'save'}]");
        assertTrue(has(j, "showErrorNotification 存在有1条错误，请修复后再发布。"));
        assertTrue(has(j, "showDesignerError [{\"i9\":[{", "标识“title”重复。"));
        assertFalse(has(j, "metadata save"));
        // The failed save leaves the oldmetadata snapshot in the page cache without i9.
        assertFalse(Host.view().getPageCache().get("oldmetadata").contains("i9"));
    }

    @Test
    void d3TemplateRefusedWhenTheFormReferencesAnother() throws Exception {
        List<String> j = run(s -> { }, c -> { c.put("saveAsTemplate", true); c.put("templateConfig", new JSONObject()); },
                "[{'step':'designer','content':true},{'step':'click','key':'save'}]");
        assertTrue(has(j, "showDesignerError [{\"i2\":[{", "当前表单存在关联表单或表格，无法保存为模板。"));
        assertTrue(has(j, "showErrorNotification 当前表单存在关联表单或表格，无法保存为模板。"));
        // With item 2 removed the template save passes, and exactly two metadata save lines are
        // written.
        j = run(s -> { }, c -> { c.put("saveAsTemplate", true); c.put("templateConfig", new JSONObject()); items(c).remove(2); },
                "[{'step':'designer','content':true},{'step':'click','key':'save'}]");
        assertEquals(2, j.stream().filter(l -> l.startsWith("metadata save")).count(), String.join("\n", j));
        assertTrue(has(j, "showSuccessNotification 保存成功。"));
    }

    @Test
    void d4PreviewAndD5Visit() throws Exception {
        assertTrue(has(run("[{'step':'designerBar','key':'mobile_preview','content':true}]"),
                "showPreview [\"http://nc.test/web?formId=bos_nocode_preview&targetFormId=f1\"]"));
        assertTrue(has(run("[{'step':'designer','content':true},{'step':'click','key':'saveandvisit'}]"), "openUrl http://nc.test/web/nocode/app1/detail/f1"));
    }

    @Test
    void d6PropertyEditor() throws Exception {
        // The editor is opened with hasRight=true and the fromProFormDesigner flag.
        assertTrue(has(run("[{'step':'beforeShowPropertyEdit','property':'BasdataNumber','formId':'bos_numberedit'}]"),
                "showPropertyEdit BasdataNumber bos_numberedit hasRight=true {\"fromProFormDesigner\":\"true\"}"));
    }

    @Test
    void d7Themes() throws Exception {
        // Five events run in order: read the theme, set it by name, set it by the number 7, fetch
        // CSS for blue, and fetch CSS with an empty argument.
        List<String> j = run("[{'step':'customEvent','key':'getUserTheme'},{'step':'customEvent','key':'setUserTheme','eventArgs':'dark'},"
                + "{'step':'customEvent','key':'setUserTheme','eventArgs':'7'},{'step':'customEvent','key':'getThemeCSS','eventArgs':'blue'},"
                + "{'step':'customEvent','key':'getThemeCSS','eventArgs':''}]");
        assertTrue(has(j, "invokeControlMethod pg1 getUserTheme [{\"themeNum\":\"blue\"}]"));
        assertTrue(has(j, "userTheme 1001 {\"themeNum\":\"dark\"}") && has(j, "appCache bos theme1001 {\"themeNum\":\"dark\"}"));
        // The numeric argument is stored as a numeric themeId, not as a themeNum.
        assertTrue(has(j, "userTheme 1001 {\"themeId\":7}"));
        assertTrue(has(j, "invokeControlMethod pg1 getThemeCSS [\".nc{color:blue}\"]"));
        // This parse error is sent back under the getUserTheme method name.
        assertTrue(has(j, "invokeControlMethod pg1 getUserTheme [\"参数解析异常： 不存在参数 themeNum\"]"));
    }

    @Test
    void d19To22Rules() throws Exception {
        // Order matters: the 必填 save clashes with rule 11 before deleteFormRule removes it, and
        // the query at the end sees only what is left.
        List<String> j = run("[{'step':'designer','method':'getBizRule','args':[{'formId':'f1','fieldKey':'title'}]},"
                + "{'step':'designer','method':'getBizRules','args':[{'formId':'f1'}]},{'step':'designer','method':'getFormRules','args':[{'formId':'nc_order','fieldKey':'title'}]},"
                + "{'step':'designer','method':'saveFormRule','args':[{'formId':'f1','name':'新规则','preCondition':[],'trueAction':[{'actionType':2,'fieldKey':'title'}]}]},"
                + "{'step':'designer','method':'saveFormRule','args':[{'formId':'f1','name':'必填','trueAction':[]}]},"
                + "{'step':'designer','method':'saveFormRule','args':[{'formId':'f1','trueAction':[]}]},"
                + "{'step':'designer','method':'saveFormRule','args':[{'formId':'f1','name':'" + "x".repeat(51) + "','trueAction':[]}]},"
                + "{'step':'designer','method':'saveFormRule','args':[{'formId':'f1','name':'长','trueAction':[{'fieldName':['" + "y".repeat(2000) + "']}]}]},"
                + "{'step':'designer','method':'saveBizRule','args':[{'formId':'f1','fieldKey':'cust','ruleInfo':'{\"valueType\":2,\"value\":{}}'}]},"
                + "{'step':'designer','method':'deleteFormRule','args':[11]},{'step':'designer','method':'deleteBizRule','args':[{'ruleId':'13'}]},"
                + "{'step':'designer','method':'deleteBizRule','args':[{'formId':'f1','fieldKey':'title'}]},{'step':'query','sql':'select id, name from bos_nocode_rule'}]");
        // The stored formula rule 12 holds 1+1; the 2+2 in RULES is never sent here, because no
        // step has content.
        assertTrue(has(j, "setDefValueForFormula", "1+1", "\"bizRuleId\":12"));
        assertTrue(has(j, "setBizRules [[{", "\"ruleId\":\"13\"") && has(j, "setFormRules [[{", "\"ruleId\":\"11\"", "\"ruleName\":\"必填\""));
        assertTrue(has(j, "setRuleInfo", "\"depfldkeys\":\"\"", "\"affectfldkeys\":\"title\""));
        assertTrue(has(j, "showErrorNotification 规则名称“必填”已存在。") && has(j, "showErrorNotification 请输入规则名称。"));
        // 51 x characters break the 50-character limit on names, and a 2000-character field name
        // goes past the 2000-character limit.
        assertTrue(has(j, "showErrorNotification 规则名称最长支持50个字符。") && has(j, "超出了最大长度2000字符"));
        assertTrue(has(j, "showErrorNotification 请选择要查找的表单。"));
        assertTrue(has(j, "invokeControlMethod nocodeformdesigner deleteFormRule [\"11\"]") && has(j, "deleteBizRule [\"13\"]"));
        // Rule 11 is deleted by id, 13 by ruleId, and 12 by form and field key title, so only the
        // new rule 100002 is left.
        assertTrue(has(j, "query [{\"id\":100002,\"name\":\"新规则\"}]"), "only the new rule is left");
    }

    @Test
    void d26AutoFormNumberAndD27ActionLen() throws Exception {
        // longNumber is 3 + 27 = 30 characters long.
        String longNumber = "nc_" + "a".repeat(27);
        // The arguments are the base number, the suffix, the form id and a master form id, which
        // may be empty or null.
        List<String> j = run("[{'step':'designer','method':'autoFormNumber','args':['nc_order','_ext','f1','']},"
                + "{'step':'designer','method':'autoFormNumber','args':['nc_order','_ext','f9','']},"
                + "{'step':'designer','method':'autoFormNumber','args':['" + longNumber + "','_ext','f9','f1']},"
                + "{'step':'designer','method':'autoFormNumber','args':['" + longNumber + "','_ext','f9',null]},"
                + "{'step':'designer','method':'getActionLen','args':[[{'actionType':1,'fieldName':['ab','c']},{'actionType':1,'fieldName':['def']},{'actionType':6,'fieldName':null}]]}]");
        assertTrue(has(j, "designer autoFormNumber nc_order2"), "two forms have master f1");
        assertTrue(j.contains("designer autoFormNumber nc_order"));
        // With master f1 the number is cut to 20 characters and _ext2 is added, 25 in all; with a
        // null master it is cut to 21 characters and _ext is added, also 25.
        assertTrue(j.contains("designer autoFormNumber " + longNumber.substring(0, 20) + "_ext2"));
        assertTrue(j.contains("designer autoFormNumber " + longNumber.substring(0, 21) + "_ext"));
        // Type 1 adds up the lengths of its field names, 2 + 1 + 3 = 6, and type 6 with null names
        // counts 0.
        assertTrue(has(j, "designer getActionLen {1:6,6:0}"));
    }
}
