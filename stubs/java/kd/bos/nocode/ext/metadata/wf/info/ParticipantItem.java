// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.info.ParticipantItem.
package kd.bos.nocode.ext.metadata.wf.info;

/** One chosen approver: a user ("user", its id) or a variable ("var", its "${…}" expression). */
public class ParticipantItem {
    public String type;
    public String value;
    public boolean valid;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
