// Stand-in for the platform's class kd.bos.form.control.events.DesignerCallEvent.
package kd.bos.form.control.events;

public class DesignerCallEvent {
    private final String actionId;
    private final Object param;

    public DesignerCallEvent(String actionId, Object param) {
        this.actionId = actionId;
        this.param = param;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getParam() {
        return param;
    }
}
