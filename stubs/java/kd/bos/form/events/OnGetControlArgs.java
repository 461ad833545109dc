// Stand-in for the platform's class kd.bos.form.events.OnGetControlArgs.
package kd.bos.form.events;

import kd.bos.form.control.Control;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
