// Stand-in for the platform's class kd.bos.form.control.CodeEdit.
package kd.bos.form.control;

import standin.Journal;

public class CodeEdit extends Control {
    public void setText(String text) {
        Journal.add("setText", getKey(), text);
    }
}
