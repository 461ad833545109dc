// Stand-in for the platform's class kd.bos.nocode.servicehelper.AssociationServiceHelper: the associations records.
package kd.bos.nocode.servicehelper;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import standin.Db;
import standin.Journal;
import standin.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records "associations": [{sourceFormId, sourceFieldKey, targetFormId, targetFieldKey}]. */
public class AssociationServiceHelper {
    /** Target field key to the source field key, for the associations whose target is this form. */
    public static Map<String, String> getAssociatedFields(String formId) {
        Map<String, String> fields = new HashMap<>();
        for (Object o : Platform.list("associations")) {
            JSONObject a = (JSONObject) o;
            if (formId.equals(a.getString("targetFormId"))) {
                fields.put(a.getString("targetFieldKey"), a.getString("sourceFieldKey"));
            }
        }
        return fields;
    }

    /** Whether the field takes part in an association, and the field on its other side. */
    public static Tuple<Boolean, String> existAssociation(String formId, String fieldKey) {
        for (Object o : Platform.list("associations")) {
            JSONObject a = (JSONObject) o;
            if (formId.equals(a.getString("sourceFormId")) && fieldKey.equals(a.getString("sourceFieldKey"))) {
                return new Tuple<>(true, a.getString("targetFieldKey"));
            }
            if (formId.equals(a.getString("targetFormId")) && fieldKey.equals(a.getString("targetFieldKey"))) {
                return new Tuple<>(true, a.getString("sourceFieldKey"));
            }
        }
        return new Tuple<>(false, null);
    }

    public static void deleteAssociation(String sourceFormId, String sourceFieldKey) {
        if (Platform.list("associations").removeIf(o -> sourceFormId.equals(((JSONObject) o).getString("sourceFormId"))
            && sourceFieldKey.equals(((JSONObject) o).getString("sourceFieldKey")))) {
            Journal.add("association", "delete", sourceFormId, sourceFieldKey);
        }
    }

    public static void deleteAssociations(String entityId, List<String> fieldKeys) {
        fieldKeys.forEach(key -> deleteAssociation(entityId, key));
    }

    /** Binds the source field to the target field; refused when the target field already holds data in its table. */
    public static void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey) {
        Map<String, Object> meta = MetadataDao.loadDesignerMetadata(targetFormId);
        EntityMetadata em = meta == null ? null : new EntityMetadata(meta);
        Field<?> field = em == null ? null : em.getFieldByKey(targetFieldKey);
        if (field != null) {
            Entity<?, ?> entity = em.getEntitys().stream().filter(e -> e.getItems().contains(field)).findFirst().orElse(em.getRootEntity());
            String table = field.getTableName(entity);
            if (Db.columns(table).contains(field.getFieldName().toLowerCase())
                && !Db.query("select top 1 " + field.getFieldName() + " from " + table + " where " + field.getFieldName() + " is not null").isEmpty()) {
                throw new KDBizException("targetFieldKey has data");
            }
        }
        Platform.list("associations").removeIf(o -> sourceFormId.equals(((JSONObject) o).getString("sourceFormId"))
            && sourceFieldKey.equals(((JSONObject) o).getString("sourceFieldKey")));
        JSONObject a = new JSONObject(true);
        a.put("sourceFormId", sourceFormId);
        a.put("sourceFieldKey", sourceFieldKey);
        a.put("targetFormId", targetFormId);
        a.put("targetFieldKey", targetFieldKey);
        Platform.list("associations").add(a);
        Journal.add("association", "update", a);
    }
}
