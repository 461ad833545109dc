// Stand-in for the platform's class kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent.
package kd.bos.nocode.ext.wf.control.events;

public class WfDesignerCommonEvent {
    private final String realFormId;
    private final Object param;

    public WfDesignerCommonEvent(String realFormId, Object param) {
        this.realFormId = realFormId;
        this.param = param;
    }

    public String getRealFormId() {
        return realFormId;
    }

    public Object getParam() {
        return param;
    }
}
