// Stand-in for the platform's class kd.bos.metadata.dao.MetadataDao.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;
import kd.bos.metadata.entity.EntityMetadata;
import standin.DesignerSteps;
import standin.Platform;

import java.util.Map;

public class MetadataDao {
    /** The designer metadata: record forms.<id>.meta (formmeta, entitymeta, modelType, caption, localeItems ...); null when absent. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadDesignerMetadata(String id) {
        JSONObject form = Platform.form(id);
        return form == null || form.get("meta") == null ? null : (Map<String, Object>) DesignerSteps.plain(form.get("meta"));
    }

    /**
     * lang is ignored here, unlike the platform, which loads the metadata in that language.
     */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        return loadDesignerMetadata(id);
    }

    public static Object readMeta(String id, MetaCategory category) {
        Map<String, Object> meta = loadDesignerMetadata(id);
        return meta == null ? null : new EntityMetadata(meta);
    }
}
