/*
 * Tests the designer's calls for reference targets, field trees, field-type switching, list and
 * query data, and form associations. Every run reads /designer2/base.json from the classpath, lets
 * an optional edit change it, appends step objects parsed from relaxed JSON strings, and joins the
 * journal from Host.run into one newline-separated string. Because has only looks for substrings
 * in that joined text, a part may match anywhere, and the order of parts is not checked.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import standin.Host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs D8-D18 and D23-D25: the designer's reference, field-tree, field-type and association calls. */
class DesignerFieldsTest {
    /**
     * The edit runs before the steps are appended, so it can change the form or the page cache
     * that the steps will see; an IOException is rethrown unchecked, so tests need no throws
     * clause.
     */
    static String run(Consumer<JSONObject> edit, String... steps) {
        try (var in = DesignerFieldsTest.class.getResourceAsStream("/designer2/base.json")) {
            JSONObject scenario = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            edit.accept(scenario);
            JSONArray list = scenario.getJSONArray("steps");
            for (String step : steps) {
                // fastjson accepts the relaxed syntax used by the steps, with unquoted keys and
                // single quotes.
                list.add(JSON.parseObject(step));
            }
            return String.join("\n", Host.run(scenario));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String run(String... steps) {
        return run(s -> { }, steps);
    }

    /**
     * args is spliced in as written, so the caller must pass a JSON array literal.
     */
    static String designer(String method, String args) {
        return run("{step:'designer',method:'" + method + "',args:" + args + "}");
    }

    static void has(String journal, String... parts) {
        for (String part : parts) {
            // The message supplier is only evaluated when a part is missing, and it prints the
            // whole journal.
            assertTrue(journal.contains(part), () -> part + " not in\n" + journal);
        }
    }

    @Test
    void d8ReferenceTargetTreeAndData() {
        // The first click asks for the tree of forms under app1, and the second asks for the data
        // of form f_cust.
        String j = run("{step:'propertyClick',property:'BillEntityIdEx',param:{showTree:'true',parentId:'app1'}}",
            "{step:'propertyClick',property:'BillEntityIdEx',param:{BillEntityIdEx:'f_cust'}}");
        has(j, "setRefBillTreeData [{\"children\":[{\"children\":[],\"parentValue\":\"app1\",\"selectable\":true,\"text\":\"客户\"",
            "\"text\":\"销售\",\"value\":\"app1\"}]", "setRefBillData [{\"billEntityId\":\"f_cust\",\"number\":\"nc_cust\"");
    }

    @Test
    void d9PropsDisplayAndMissingForm() {
        has(run("{step:'propertyClick',property:'PropsDisplay',param:{BillEntityIdEx:'nc_order',itemKey:'cust'}}",
                "{step:'propertyClick',property:'PropsDisplay',param:{BillEntityIdEx:'f_none'}}"),
            "setRefPropDisp [[{\"propertyCaption\":\"标题\",\"properyKey\":\"title\"},{\"propertyCaption\":\"金额\",\"properyKey\":\"amount\"},"
                + "{\"propertyCaption\":\"客户表\",\"properyKey\":\"custs\"},{\"propertyCaption\":\"创建人\",\"properyKey\":\"creator\"}]]",
            "showErrorNotification 表单不存在，可能已经被删除。");
    }

    @Test
    void d10InputFormAndMissingForm() {
        has(run("{step:'propertyClick',property:'InputForm',param:{}}"), "setInputForm", "\"text\":\"当前表单\",\"value\":\"$f_order\"",
            "\"text\":\"[客户]客户\",\"value\":\"$f_order.f_cust[cust]\"", "\"value\":\"$f_order.f_cust[cust].f_order[firstorder]\"");
        // The edit points the page cache's entityId at f_none, so InputForm reports that the form
        // no longer exists.
        has(run(s -> s.getJSONObject("form").getJSONObject("pageCache").put("entityId", "f_none"), "{step:'propertyClick',property:'InputForm',param:{}}"),
            "showErrorNotification 表单不存在，可能已经被删除。");
    }

    @Test
    void d11CanSwitchFieldTypes() {
        // param is a flat list of key and type pairs; the empty list for cust means a reference
        // field may switch to no other type.
        has(run("{step:'designerCall',actionId:'canSwitchFieldTypes',param:['title','NoCodeTextField','memo','NoCodeRichTextField','item','NoCodeTextField','cust','NoCodeRefBillField']}"),
            "\"title\":[\"NoCodeRichTextField\"]", "\"memo\":[\"NoCodeTextField\",\"NoCodeDecimalField\",\"NoCodeDateField\",\"NoCodeRefBillField\"]",
            "\"item\":[\"NoCodeDecimalField\",\"NoCodeDateField\",\"NoCodeRefBillField\"]", "\"cust\":[]");
    }

    @Test
    void d12TriggerProcess() {
        has(run("{step:'designerCall',actionId:'getTriggerProcess'}"), "setTriggerProcess [[{\"entityNumber\":\"f_order\",\"name\":\"订单审批\",\"id\":\"p1\"}]]");
    }

    @Test
    void d13InputContentAndEmptyTarget() {
        // An empty target path is refused with an error notification and sends no content.
        has(run("{step:'designerCall',actionId:'getInputContent',param:'$f_order.f_cust[cust]'}", "{step:'designerCall',actionId:'getInputContent',param:''}"),
            "setInputContent [{\"caption\":\"客户\"", "showErrorNotification 当前字段中的属性“bos-nocode-formplugin”不可为空。");
    }

    @Test
    void d14FilterItemLook() {
        has(designer("getFilterItemLook", "[{realFormId:'f_order',param:{key:'title'}}]"), "filterItemLook", "\"items\":[\"次单\",\"首单\"]");
    }

    @Test
    void d15ListConfig() {
        has(designer("listconfig", "[{realFormId:'f_cust',param:{}}]"), "setListConfig", "{\"caption\":\"名称\",\"id\":\"name\",\"option\":{},\"type\":\"text\"");
    }

    @Test
    void d16ListTreeConfigSavedAndUnsaved() {
        has(designer("listTreeConfig", "[{realFormId:'f_order',param:{}}]"), "\"id\":\"cust.boss.sname\"", "\"id\":\"custs.boss.sname\"",
            "\"isEncryptField\":true,\"compareTypes\":[{\"name\":\"等于\",\"id\":\"67\"}]", "\"typeCaption\":\"表格[客户表]\"");
        // The formula source type changes the path prefix from the field key to tbl.boss_t1.
        has(designer("listTreeConfig", "[{realFormId:'f_order',param:{sourceType:'formula'}}]"), "\"id\":\"tbl.boss_t1.sname\"");
        // Here no realFormId is given, so the tree is built from the unsaved entitymeta sent in
        // content, and its reference field who leads to f_cust.
        has(run("{step:'designer',method:'listTreeConfig',args:[{param:{}}],content:{formmeta:{},"
            + "entitymeta:{Items:[{_Type_:'NoCodeRefBillField',Id:'n2',Key:'who',BillEntityIdEx:'f_cust'}]}}}"), "\"id\":\"who.boss.sname\"");
    }

    @Test
    void d17Query() {
        has(designer("query", "[{realFormId:'f_order',param:{fields:'title'}}]"), "setQuery", "\"rows\":[{\"title\":\"首单\"},{\"title\":\"次单\"}]");
    }

    @Test
    void d18SvgLine() {
        has(designer("getSvgLine", "[]"), "getSvgLine", "{\"source\":\"f_order\",\"target\":\"f_cust\",\"field\":\"cust\"}");
    }

    @Test
    void d23AssociationFields() {
        has(designer("getAvailableAssociationFields", "['f_order','cust','f_cust']"), "\"id\":\"lastorder\"", "\"id\":\"firstorder\"", "\"selected\":\"lastorder\"");
    }

    @Test
    void d24UpdateAssociationRefusedForDataThenDone() {
        // The three calls run in order: firstorder is refused because the form already holds data,
        // lastorder is saved, and empty target arguments delete the association.
        String j = run("{step:'designer',method:'updateAssociation',args:['f_order','cust','f_cust','firstorder']}",
            "{step:'designer',method:'updateAssociation',args:['f_order','cust','f_cust','lastorder']}",
            "{step:'designer',method:'updateAssociation',args:['f_order','cust','','']}");
        has(j, "updateAssociation [{\"state\":\"failure\",\"message\":\"表单内容已存在数据，无法关联。\"}]",
            "association update {\"sourceFormId\":\"f_order\",\"sourceFieldKey\":\"cust\",\"targetFormId\":\"f_cust\",\"targetFieldKey\":\"lastorder\"}",
            "association delete f_order cust");
        // The refusal means firstorder is never written as a target.
        assertFalse(j.contains("\"targetFieldKey\":\"firstorder\""));
    }

    @Test
    void d25DesignerMetadata() {
        String j = run("{step:'designer',method:'getDesignerMetadata',args:['f_cust']}", "{step:'designer',method:'getDesignerMetadata',args:['f_none']}");
        has(j, "loadDesignerMetadata [{\"caption\":\"客户\"");
        // has has already shown that the line occurs at least once, so equal first and last
        // positions mean f_none added no second load.
        assertTrue(j.indexOf("loadDesignerMetadata") == j.lastIndexOf("loadDesignerMetadata"));
    }
}
