// Stand-in for the platform's class kd.bos.form.CloseCallBack.
package kd.bos.form;

public class CloseCallBack {
    private final Object owner;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.owner = plugin;
        this.actionId = actionId;
    }

    public Object getOwner() {
        return owner;
    }

    public String getActionId() {
        return actionId;
    }
}
