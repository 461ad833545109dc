// Stand-in for the platform's class kd.bos.form.control.IFrame.
package kd.bos.form.control;

import standin.Journal;

public class IFrame extends Control {
    public void setSrc(String src) {
        Journal.add("setSrc", getKey(), src);
    }
}
