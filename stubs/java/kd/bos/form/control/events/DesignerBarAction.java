// Stand-in for the platform's enum kd.bos.form.control.events.DesignerBarAction.
package kd.bos.form.control.events;

public enum DesignerBarAction {
    Click
}
