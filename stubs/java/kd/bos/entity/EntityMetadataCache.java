// Stand-in for the platform's class kd.bos.entity.EntityMetadataCache: entity types built from the forms records and tables.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import standin.Db;
import standin.Platform;

import java.util.Map;

public class EntityMetadataCache {
    /** The entity type of a form (by id or number): from its designer metadata, else one property a column of its table; an unknown one throws. */
    public static MainEntityType getDataEntityType(String formIdOrNumber) {
        String formId = Platform.formId(formIdOrNumber);
        Map<String, Object> meta = formId == null ? null : MetadataDao.loadDesignerMetadata(formId);
        if (meta != null) {
            return new MainEntityType(new EntityMetadata(meta));
        }
        MainEntityType type = new MainEntityType(Platform.formNumber(formIdOrNumber));
        for (String column : Db.columns(type.getName())) {
            type.getProperties().add((IDataEntityProperty) () -> column);
        }
        if (formId == null && type.getProperties().isEmpty()) {
            throw new KDException("no form " + formIdOrNumber);
        }
        return type;
    }

    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }

    /** The entity's operations: form record "operations" {key: {"type": ...}}. */
    public static Operations getDataEntityOperations(String entityTypeId) {
        return new Operations(operations(entityTypeId));
    }

    /** The operation's record; null when the entity has no such operation. */
    public static Map<String, Object> getDataEntityOperate(String entityTypeId, String operationKey) {
        return operations(entityTypeId).getJSONObject(operationKey);
    }

    private static JSONObject operations(String entityTypeId) {
        JSONObject form = Platform.form(entityTypeId);
        return form == null || form.getJSONObject("operations") == null ? new JSONObject() : form.getJSONObject("operations");
    }
}
