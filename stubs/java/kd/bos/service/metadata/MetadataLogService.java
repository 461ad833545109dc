// Stand-in for the platform's interface kd.bos.service.metadata.MetadataLogService.
package kd.bos.service.metadata;

public interface MetadataLogService {
    void addMetaLog(String formId, String formNumber, String logType, long fid, String metaType);
}
