// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem.
package kd.bos.nocode.ext.metadata.wf.info;

/** One row of an update setting: the field to set and the "${…}" value assigned to it. */
public class UpdateSettingItem {
    public String field;
    public String assignment;

    public String getField() {
        return field;
    }

    public String getAssignment() {
        return assignment;
    }
}
