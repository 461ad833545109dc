// Stand-in for the platform's class kd.bos.metadata.form.FormMetadata.
package kd.bos.metadata.form;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A form's metadata over its designer map (formmeta, entitymeta ...). */
public class FormMetadata {
    private final Map<String, Object> meta;
    private final EntityMetadata entityMetadata;

    public FormMetadata(Map<String, Object> meta) {
        this.meta = meta;
        this.entityMetadata = new EntityMetadata(meta);
    }

    /** The form items; business buttons (_Type_ NoCodeBizButtonAp) as NoCodeBizButtonAp. */
    @SuppressWarnings("unchecked")
    public List<?> getItems() {
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) meta.get("formmeta")).get("Items");
        return items.stream().map(i -> "NoCodeBizButtonAp".equals(i.get("_Type_")) ? new NoCodeBizButtonAp(i) : i).collect(Collectors.toList());
    }

    public void setBizappId(String bizappId) {
        meta.put("bizappid", bizappId);
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public Map<String, Object> buildDesignMeta(String lang) {
        return meta;
    }
}
