// Stand-in for the platform's class kd.bos.form.control.Control: a control of a view, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The stand-in's controls act through the runner, not through a view. */
    public void setView(IFormView view) {
    }

    /** How the journal names the control. */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
