/*
 * Builds the map the expression designer reads: it fetches the domain model from a remote service
 * and keeps the model's field element types.
 */
package kd.bos.nocode.wf.designer.helper;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** What the expression designer needs to know: where the fields come from and which field types an expression can use. */
public class ExpressDesignMetaHelper {
    /**
     * metaKey names the part of the designer metadata that holds the fields ("entitymeta"); the field types, with the
     * type each is compatible with, come from the domain model (of the form, when one is given; the simple model if asked).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getExpressDesignMeta(String metaKey, String formId, boolean simple) {
        // The service returns the model as JSON text; the flag only switches between the two
        // service methods, and the form id is passed on as given.
        String json = (String) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys",
                NoCodeDesignMetadataService.class.getSimpleName(), simple ? "getNoCodeDomainModelSimple" : "getNoCodeDomainModel",
                new Object[]{"NoCodeModel", formId});
        DomainModelType model = (DomainModelType) new DcJsonSerializer(DomainModelType.getDomainModelTypeEntityTypes())
                .deserializeFromMap(SerializationUtils.fromJsonString(json, Map.class), null);
        Map<String, Object> fieldTypes = new LinkedHashMap<>();
        for (Category category : model.getCategories()) {
            for (ElementType type : category.getElementTypes()) {
                // Only element types whose base type is Field, in any letter case, are kept.
                if ("Field".equalsIgnoreCase(type.getBaseType())) {
                    // Keyed by type id in category order; a repeated id keeps its first position
                    // but takes its last value, and a type with no accept map maps to null.
                    fieldTypes.put(type.getId(), type.getAccept() == null ? null : type.getAccept().get("CompatibleType"));
                }
            }
        }
        // The result always has exactly these two keys.
        Map<String, Object> meta = new HashMap<>();
        meta.put("fieldSource", metaKey);
        meta.put("fieldTypes", fieldTypes);
        return meta;
    }
}
