// Stand-in runtime: the workflow service behind ServiceFactory "NoCodeWfService"; changes the workflow records.
package standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.wf.NoCodeWfService;

public class NoCodeWfServiceImpl implements NoCodeWfService {
    @Override
    public void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        String number = String.valueOf(Platform.formNumber(entityNumber));
        boolean removed = Platform.list("wfInfos").removeIf(item -> number.equalsIgnoreCase(Platform.formNumber(((JSONObject) item).getString("entityNumber")))
                && String.valueOf(businessKey).equals(((JSONObject) item).getString("businessKey")));
        Journal.add("wf", "deleteWfInfo", number, businessKey, removed);
    }
}
