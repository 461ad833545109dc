// Stand-in runtime: the design metadata service; the domain model of field types is record "domainModel".
package standin;

import com.alibaba.fastjson.JSON;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;

public class NoCodeDesignMetadataServiceImpl implements NoCodeDesignMetadataService {
    public String getNoCodeDomainModel(String modelType, String formId) {
        return JSON.toJSONString(Platform.group("domainModel"));
    }

    /** The record holds only the field types, so the simple model is the same. */
    public String getNoCodeDomainModelSimple(String modelType, String formId) {
        return getNoCodeDomainModel(modelType, formId);
    }
}
