// Stand-in for the platform's class kd.bos.form.control.events.DesignerBarEvent.
package kd.bos.form.control.events;

public class DesignerBarEvent {
    private final DesignerBarAction actionId;
    private final String barItemKey;

    public DesignerBarEvent(DesignerBarAction actionId, String barItemKey) {
        this.actionId = actionId;
        this.barItemKey = barItemKey;
    }

    public DesignerBarAction getActionId() {
        return actionId;
    }

    public String getBarItemKey() {
        return barItemKey;
    }
}
