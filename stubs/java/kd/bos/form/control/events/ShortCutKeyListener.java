// Stand-in for the platform's interface kd.bos.form.control.events.ShortCutKeyListener.
package kd.bos.form.control.events;

public interface ShortCutKeyListener {
    void keyDown(KeyPressArgs keys);
}
