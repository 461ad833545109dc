// Stand-in for the platform's interface kd.bos.nocode.wf.NoCodeWfService.
package kd.bos.nocode.wf;

public interface NoCodeWfService {
    void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey);
}
