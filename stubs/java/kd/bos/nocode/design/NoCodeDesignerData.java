// Stand-in for the platform's class kd.bos.nocode.design.NoCodeDesignerData.
package kd.bos.nocode.design;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import standin.DesignerSteps;
import standin.Journal;
import standin.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Saves the designer content as the form's metadata (record forms.<id>: number, appId, meta). */
public class NoCodeDesignerData {
    private boolean saveTableMetas;
    private boolean syncTableMetas;

    public void setSaveTableMetas(boolean saveTableMetas) {
        this.saveTableMetas = saveTableMetas;
    }

    public void setSyncTableMetas(boolean syncTableMetas) {
        this.syncTableMetas = syncTableMetas;
    }

    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean fromPreview) {
        return store(content);
    }

    /** Saves a template copy, a form of its own. */
    public Map<String, Object> save(Map<String, Object> content, boolean isTemplate, boolean fromPreview) {
        return store(content);
    }

    /** Refuses entity items whose Key is blank or repeated (errors on the item ids); else stores the content. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> store(Map<String, Object> content) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        List<ErrorInfo> errors = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items")) {
            String key = (String) item.get("Key");
            ErrorInfo error = key == null || key.isBlank() ? new ErrorInfo(ResManager.loadKDString("标识不能为空。", "NoCodeDesignerData_0", "bos-nocode"))
                    : keys.add(key.toLowerCase()) ? null : new ErrorInfo(ResManager.loadKDString("标识“%s”重复。", "NoCodeDesignerData_1", "bos-nocode", key));
            if (error != null) {
                error.setItemId((String) item.get("Id"));
                errors.add(error);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        if (!errors.isEmpty()) {
            result.put("errors", errors);
            return result;
        }
        String id = (String) formMeta.get("Id");
        JSONObject form = (JSONObject) Platform.group("forms").computeIfAbsent(id, k -> new JSONObject());
        form.put("number", formMeta.get("Key"));
        form.put("caption", formMeta.get("Name"));
        if (content.get("bizappid") != null) {
            form.put("appId", content.get("bizappid"));
        }
        form.put("meta", JSON.toJSON(content));
        Journal.add("metadata", "save", id, formMeta.get("Key"), formMeta.get("Name"));
        return result;
    }

    /** A copy of the form's metadata with the new id as its id and as the formmeta's Id, EntityId and Key. */
    @SuppressWarnings("unchecked")
    public FormMetadata generateTemplateMeta(Map<String, Object> metadata, String newId) {
        Map<String, Object> copy = (Map<String, Object>) DesignerSteps.plain(metadata);
        Map<String, Object> formMeta = (Map<String, Object>) copy.get("formmeta");
        copy.put("id", newId);
        formMeta.put("Id", newId);
        formMeta.put("EntityId", newId);
        formMeta.put("Key", newId);
        return new FormMetadata(copy);
    }

    /** The unsaved content over the snapshot: what the content lacks comes from the snapshot. */
    public Map<String, Object> fixupContent(Map<String, Object> content, Map<String, Object> oldContent) {
        Map<String, Object> merged = new HashMap<>(oldContent);
        merged.putAll(content);
        return merged;
    }

    public Object convertTo(Map<String, Object> content, String modelType) {
        return new FormMetadata(content);
    }
}
