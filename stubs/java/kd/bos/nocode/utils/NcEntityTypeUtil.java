// Stand-in for the platform's class kd.bos.nocode.utils.NcEntityTypeUtil: form and field-type look-ups in the platform records.
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import standin.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NcEntityTypeUtil {
    private static final Map<String, String> CAPTIONS = Map.of("text", "文本", "number", "数字", "date", "日期",
        "refbill", "引用", "attachment", "附件", "combo", "选项", "user", "人员");

    /**
     * The reference form tree: without parentId a top node holding each app (records "apps": {id: {name}}) with its
     * forms, then bos_user and bos_adminorg; with an app id as parentId that app's node with its forms. With
     * ignoreCosmicForm "true" the forms whose record says builtIn are left out.
     */
    public static NoCodeTreeNode buildRefBillTreeData(String bizappId, String parentId, String ignoreCosmicForm) {
        JSONObject apps = Platform.group("apps");
        if (parentId != null && !parentId.isEmpty()) {
            return appNode(parentId, apps.getJSONObject(parentId), ignoreCosmicForm);
        }
        List<NoCodeTreeNode> children = new ArrayList<>();
        for (String appId : apps.keySet()) {
            children.add(appNode(appId, apps.getJSONObject(appId), ignoreCosmicForm));
        }
        for (String id : new String[]{"bos_user", "bos_adminorg"}) {
            children.add(new NoCodeTreeNode(getFormCaption(id), id, "", new ArrayList<>()));
        }
        return new NoCodeTreeNode("", "", null, children);
    }

    private static NoCodeTreeNode appNode(String appId, JSONObject app, String ignoreCosmicForm) {
        List<NoCodeTreeNode> forms = new ArrayList<>();
        JSONObject all = Platform.group("forms");
        for (String id : all.keySet()) {
            JSONObject form = all.getJSONObject(id);
            if (appId.equals(form.getString("appId")) && !("true".equals(ignoreCosmicForm) && form.getBooleanValue("builtIn"))) {
                forms.add(new NoCodeTreeNode(form.getString("caption"), id, appId, new ArrayList<>()));
            }
        }
        return new NoCodeTreeNode(app == null ? appId : app.getString("name"), appId, "", forms);
    }

    /** The chosen reference form (param BillEntityIdEx): its id, number, caption and app. */
    public static JSONObject buildRefBillData(Map<String, Object> param, String bizappId) {
        String id = getRealBillEntityId((String) param.get("BillEntityIdEx"));
        JSONObject form = Platform.form(id);
        JSONObject data = new JSONObject(true);
        data.put("billEntityId", id);
        if (form != null) {
            data.put("number", form.getString("number"));
            data.put("caption", form.getString("caption"));
            data.put("appId", form.getString("appId"));
        }
        return data;
    }

    public static boolean isFormExist(String formId) {
        return Platform.form(formId) != null;
    }

    public static String getRealBillEntityId(String billEntityId) {
        String id = Platform.formId(billEntityId);
        return id == null ? billEntityId : id;
    }

    public static String getRealBillEntityNumber(String formId) {
        return Platform.formNumber(formId);
    }

    public static String getRealBillEntityIdByNumber(String entityNumber) {
        return getRealBillEntityId(entityNumber);
    }

    public static String getFormCaption(String formId) {
        JSONObject form = Platform.form(formId);
        return form == null || form.getString("caption") == null ? formId : form.getString("caption");
    }

    public static boolean isRefBillOfUser(String formId) {
        return "bos_user".equals(getRealBillEntityNumber(formId));
    }

    public static boolean isRefBillOfOrg(String formId) {
        return "bos_adminorg".equals(getRealBillEntityNumber(formId));
    }

    public static boolean existProperty(MainEntityType type, String propertyName) {
        return type.getProperties().stream().anyMatch(p -> p.getName().equalsIgnoreCase(propertyName));
    }

    /** After an attachment column: its file name and size. */
    public static void addAttachmentSubProps(List<ShowColumnInfo> columns, ShowColumnInfo column) {
        if (column == null || column.getType() == null || !column.getType().toLowerCase().contains("attachment")) {
            return;
        }
        int at = columns.indexOf(column) + 1;
        String[][] subs = {{"name", "名称", "text"}, {"size", "大小", "number"}};
        for (String[] sub : subs) {
            ShowColumnInfo info = new ShowColumnInfo();
            info.setId(column.getId() + "." + sub[0]);
            info.setCaption(column.getCaption() + "." + sub[1]);
            info.setType(sub[2]);
            info.setTypeCaption(CAPTIONS.get(sub[2]));
            info.setVisible(true);
            columns.add(at++, info);
        }
    }

    /** The data type of a field, read from its type name. */
    public static String getDataType(Field<?> field) {
        String type = field.getType();
        if (type.contains("RefBill")) {
            return "refbill";
        } else if (type.contains("Date")) {
            return "date";
        } else if (type.contains("Decimal") || type.contains("Integer") || type.contains("Amount")) {
            return "number";
        } else if (type.contains("Attachment")) {
            return "attachment";
        } else if (type.contains("Combo") || type.contains("Radio")) {
            return "combo";
        }
        return "text";
    }

    /** The caption of a field's data type; a table-shown reference gets "表格[]" for the designer to fill. */
    public static String getDataTypeCaption(Field<?> field) {
        if (field instanceof INoCodeRefBillField && "2".equals(((INoCodeRefBillField) field).getShowType())) {
            return "表格[]";
        }
        return CAPTIONS.get(getDataType(field));
    }

    public static String getDataTypeCaption(String dataType, Map<String, Object> option) {
        return CAPTIONS.getOrDefault(dataType, dataType);
    }

    public static String getDataTitle(String dataTypeCaption, String caption) {
        return "[" + dataTypeCaption + "]" + caption;
    }

    public static boolean isRefBill(String type) {
        return type != null && (type.equals("refbill") || type.contains("RefBillField"));
    }
}
