// Stand-in for the platform's class kd.bos.nocode.ext.form.control.NoCodeBizButton.
package kd.bos.nocode.ext.form.control;

import kd.bos.form.control.Control;

public class NoCodeBizButton extends Control {
    private Object pkId;
    private String operationCaption;
    private String parentPageId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setOperationCaption(String operationCaption) {
        this.operationCaption = operationCaption;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    @Override
    public String toString() {
        return super.toString() + " pkId=" + pkId + " operationCaption=" + operationCaption + " parentPageId=" + parentPageId;
    }
}
