// Stand-in runtime: the workflow service behind ServiceFactory "NoCodeWfRecordApiService"; changes the workflow records.
package standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.nocode.wf.NoCodeWfRecordApiService;

public class NoCodeWfRecordApiServiceImpl implements NoCodeWfRecordApiService {
    @Override
    public void completeTask(long taskId, String action) {
        JSONObject task = Platform.group("tasks").getJSONObject(String.valueOf(taskId));
        if (task == null || "completed".equals(task.getString("status"))) {
            throw new KDBizException("任务不存在或已完成：" + taskId);
        }
        task.put("status", "completed");
        task.put("action", action);
        Journal.add("wf", "completeTask", taskId, action);
    }
}
