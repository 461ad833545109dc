// Stand-in for the platform's class kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener.
package kd.bos.ext.form.control.events;

import kd.bos.form.IFormView;

/** Creates name-combination controls; the stand-in designer creates no elements, so it is never called. */
public class NameCombineCreateUIElemntListener {
    public NameCombineCreateUIElemntListener(IFormView view) {
    }
}
