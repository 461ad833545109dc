// Stand-in for the platform's interface kd.bos.form.control.DesignerBarListener.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerBarEvent;

public interface DesignerBarListener {
    void designerBarClick(DesignerBarEvent e);
}
