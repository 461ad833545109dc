// Stand-in for the platform's interface kd.bos.log.api.ILogService.
package kd.bos.log.api;

public interface ILogService {
    void addLog(OpLogAppInfo logInfo);
}
