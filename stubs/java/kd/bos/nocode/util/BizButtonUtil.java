// Stand-in for the platform's class kd.bos.nocode.util.BizButtonUtil.
package kd.bos.nocode.util;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;

import java.util.List;
import java.util.Map;

public class BizButtonUtil {
    /** The business button of the form's designer metadata (formmeta Items) with this key; null when there is none. */
    @SuppressWarnings("unchecked")
    public static NoCodeBizButtonAp getBizButtonDesignMeta(String formId, String controlKey) {
        Map<String, Object> meta = MetadataDao.loadDesignerMetadata(formId);
        Object items = meta == null || meta.get("formmeta") == null ? null : ((Map<String, Object>) meta.get("formmeta")).get("Items");
        for (Map<String, Object> item : items == null ? List.<Map<String, Object>>of() : (List<Map<String, Object>>) items) {
            if ("NoCodeBizButtonAp".equals(item.get("_Type_")) && controlKey.equalsIgnoreCase((String) item.get("Key"))) {
                return new NoCodeBizButtonAp(item);
            }
        }
        return null;
    }
}
