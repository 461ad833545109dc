// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.restapi.api.model.DecisionOption;

public class NoCodeWfNodeAudit extends NoCodeWfNode {
    public ParticipantInfo participant;
    public MsgItem notifyApproverMsg;
    public List<DecisionOption> decisionOptions;
    public Object inputContent;

    public ParticipantInfo getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipantInfo participant) {
        this.participant = participant;
    }

    public MsgItem getNotifyApproverMsg() {
        return notifyApproverMsg;
    }

    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public Object getInputContent() {
        return inputContent;
    }
}
