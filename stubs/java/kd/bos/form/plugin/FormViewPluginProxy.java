// Stand-in for the platform's class kd.bos.form.plugin.FormViewPluginProxy.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public class FormViewPluginProxy {
    protected final IFormView view;

    public FormViewPluginProxy(IFormView view) {
        this.view = view;
    }
}
