// Stand-in for the platform's class kd.bos.form.OpenStyle: where a shown form opens.
package kd.bos.form;

public class OpenStyle {
    private String targetKey;

    /** The stand-in shows every form in its target. */
    public void setShowType(ShowType showType) {
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
