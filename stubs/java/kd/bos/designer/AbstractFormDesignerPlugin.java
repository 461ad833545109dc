// Stand-in for the platform's class kd.bos.designer.AbstractFormDesignerPlugin.
package kd.bos.designer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Journal;

/** Hosts a designer page; the designer control is the one under getDesignerKey(). */
public abstract class AbstractFormDesignerPlugin extends AbstractFormPlugin {
    protected abstract String getDesignerKey();

    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
    }

    public void click(PropertyEvent e) {
    }

    /** The designer opens a property's editor form: the plug-in adjusts the show parameter first. */
    public void showPropertyEdit(PropertyEvent e, String editFormId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(editFormId);
        beforeShowPropertyEdit(e, showParameter);
        Journal.add("showPropertyEdit", e.getPropertName(), editFormId, "hasRight=" + showParameter.isHasRight(), showParameter.getCustomParams());
    }

    protected void switchPreviewLang(String lang) {
        getView().getService(IClientViewProxy.class).invokeControlMethod(getDesignerKey(), "switchPreviewLang", lang);
    }
}
