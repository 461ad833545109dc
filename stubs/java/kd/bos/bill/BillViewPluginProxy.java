// Stand-in for the platform's class kd.bos.bill.BillViewPluginProxy.
package kd.bos.bill;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import standin.Journal;

import java.util.EventObject;

public class BillViewPluginProxy extends FormViewPluginProxy {
    public BillViewPluginProxy(IFormView view) {
        super(view);
    }

    /** Tells the bill's plug-ins that its data was loaded (the stand-in bill has none, so it is journalled). */
    public void fireAfterLoadData(EventObject e) {
        Journal.add("afterLoadData", view.getPageId(), view.getModel().getValue("id"));
    }
}
