// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo.
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.List;

public class ParticipantInfo {
    public List<ParticipantItem> sourceData;
    public String[] person;

    public List<ParticipantItem> getSourceData() {
        return sourceData;
    }

    public void setSourceData(List<ParticipantItem> sourceData) {
        this.sourceData = sourceData;
    }

    public String[] getPerson() {
        return person;
    }

    public void setPerson(String[] person) {
        this.person = person;
    }
}
