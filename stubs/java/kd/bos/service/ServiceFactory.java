// Stand-in for the platform's class kd.bos.service.ServiceFactory.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.service.metadata.MetadataLogService;
import standin.Journal;

/** The log services write their records to the journal. */
public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == ILogService.class) {
            return (ILogService) info -> Journal.add("opLog", info.getUserID(), info.getBizAppID(), info.getBizObjID(),
                    info.getOpKey(), info.getOpName(), info.getOpDescription(), info.getClientIP());
        }
        if (type == MetadataLogService.class) {
            return (MetadataLogService) (formId, formNumber, logType, fid, metaType) -> Journal.add("metaLog", formId, formNumber, logType, metaType);
        }
        // Other types throw in this stub, unlike the platform factory, which serves any registered
        // service.
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
