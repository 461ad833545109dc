// Stand-in for the platform's class kd.bos.nocode.ext.util.FormMetadataUtils.
package kd.bos.nocode.ext.util;

import kd.bos.metadata.dao.MetadataDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormMetadataUtils {
    /** The designer metadata of the forms that the reference tables (NoCodeRefBillTable items) read from. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getTableMetas(Map<String, Object> designerMetadata) {
        List<Map<String, Object>> metas = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) designerMetadata.get("entitymeta")).get("Items")) {
            Object ref = item.get("BillEntityIdEx");
            Map<String, Object> meta = "NoCodeRefBillTable".equals(item.get("_Type_")) && ref != null ? MetadataDao.loadDesignerMetadata(ref.toString()) : null;
            if (meta != null) {
                metas.add(meta);
            }
        }
        return metas;
    }

    public static Map<String, Object> getMetadataById(String formId) {
        return MetadataDao.loadDesignerMetadata(formId);
    }
}
