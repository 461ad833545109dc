// Stand-in for the platform's interface kd.bos.nocode.wf.NoCodeWfRecordApiService.
package kd.bos.nocode.wf;

public interface NoCodeWfRecordApiService {
    void completeTask(long taskId, String action);
}
