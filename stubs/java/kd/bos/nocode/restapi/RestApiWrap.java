// Stand-in for the platform's class kd.bos.nocode.restapi.RestApiWrap: designer look-ups answered from a form's metadata and table rows.
package kd.bos.nocode.restapi;

import com.alibaba.fastjson.JSONObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeRefBillField;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FieldTreeBuilder;
import standin.Db;
import standin.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestApiWrap {
    private static EntityMetadata meta(String formId) {
        Map<String, Object> meta = MetadataDao.loadDesignerMetadata(formId);
        if (meta == null) {
            throw new RestApiException("表单不存在：" + formId);
        }
        return new EntityMetadata(meta);
    }

    /** The distinct values stored for the field (param "key"). */
    public static Map<String, Object> getFilterItemLook(String realFormId, Map<String, Object> param) {
        EntityMetadata em = meta(realFormId);
        Field<?> field = em.getFieldByKey((String) param.get("key"));
        if (field == null) {
            throw new RestApiException("字段不存在：" + param.get("key"));
        }
        String column = field.getFieldName();
        List<Object> items = new ArrayList<>();
        String table = Platform.formNumber(realFormId);
        Db.query("select distinct " + column + " v from " + table + " where " + column + " is not null order by v").forEach(r -> items.add(r.get("v")));
        Map<String, Object> result = new HashMap<>();
        result.put("key", field.getKey());
        result.put("items", items);
        return result;
    }

    /** The list columns: the form's field tree. */
    public static Map<String, Object> listConfig(String realFormId, Map<String, Object> param) {
        meta(realFormId);
        Map<String, Object> result = new HashMap<>();
        result.put("columns", new FieldTreeBuilder(realFormId).build());
        return result;
    }

    /** The form's rows: param "fields" (comma list of field keys, else all columns). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> query(String realFormId, Object param) {
        EntityMetadata em = meta(realFormId);
        Object fields = param instanceof Map ? ((Map<String, Object>) param).get("fields") : null;
        List<String> columns = new ArrayList<>();
        if (fields != null) {
            for (String key : fields.toString().split(",")) {
                Field<?> field = em.getFieldByKey(key.trim());
                if (field == null) {
                    throw new RestApiException("字段不存在：" + key);
                }
                columns.add(field.getFieldName());
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("rows", Db.query("select " + (columns.isEmpty() ? "*" : String.join(",", columns)) + " from " + Platform.formNumber(realFormId)));
        return result;
    }

    /** The reference lines between the forms: one per reference field, from its form to the form it references. */
    public static Map<String, Object> getSvgLine() {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (String formId : Platform.group("forms").keySet()) {
            if (MetadataDao.loadDesignerMetadata(formId) == null) {
                continue;
            }
            for (EntityItem<?> item : meta(formId).getItems()) {
                if (item instanceof NoCodeRefBillField) {
                    JSONObject line = new JSONObject(true);
                    line.put("source", formId);
                    line.put("target", ((NoCodeRefBillField) item).getBillEntityId());
                    line.put("field", item.getKey());
                    lines.add(line);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("lines", lines);
        return result;
    }
}
