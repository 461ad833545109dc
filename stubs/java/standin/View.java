// Stand-in runtime: a form view — its parameter, page cache, data model and controls; every visible effect goes to the journal.
package standin;

import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeBillShowParameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class View implements IFormView {
    private final FormShowParameter parameter;
    private final IFormView parent;
    private final BillModel model;
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> listened = new HashSet<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public String toString() {
            return cache.toString();
        }
    };
    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        public void addAction(String actionName, Object param) {
            Journal.add("addAction", getPageId(), actionName, param);
        }

        public void removeAction(String actionName) {
            Journal.add("removeAction", getPageId(), actionName);
        }

        public void invokeControlMethod(String controlKey, String methodName, Object... args) {
            Journal.add("invokeControlMethod", controlKey, methodName, args);
        }
    };

    public View(FormShowParameter parameter, IFormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.model = new BillModel(parameter.getFormId(), parameter.getPageId());
        SessionManager.getCurrent().put(this);
    }

    public void listen(String... keys) {
        listened.addAll(Arrays.asList(keys));
    }

    public boolean isListened(String key) {
        return listened.contains(key);
    }

    public void putControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /**
     * This stub's cacheFormShowParameter does nothing. The platform view writes the show parameter
     * to the page cache, so that changes made to it last into later requests of the page.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        return BillOperations.invoke(this, operationKey, option);
    }

    /**
     * Every type except FormViewPluginProxy gets the client view proxy here. The platform view
     * instead returns the service registered for the type it is asked for.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) new BillViewPluginProxy(this);
        }
        return (T) clientProxy;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void sendFormAction(IFormView view) {
        Journal.add("sendFormAction", view.getPageId());
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Journal.add("setStatus", getPageId(), String.valueOf(status));
    }

    /**
     * Notifications and messages are only written to the journal in this stub. The platform view
     * sends them to the client to be shown to the user.
     */
    @Override
    public void showErrorNotification(String message) {
        Journal.add("showErrorNotification", message);
    }

    @Override
    public void showTipNotification(String message) {
        Journal.add("showTipNotification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Journal.add("showSuccessNotification", message);
    }

    @Override
    public void showMessage(String message) {
        Journal.add("showMessage", message);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void updateView() {
        Journal.add("updateView", getPageId());
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Journal.add("setVisible", getPageId(), visible, keys);
    }

    /** Opens the form as a view of its own, with its record loaded (a pk) or new data. */
    @Override
    public void showForm(FormShowParameter shown) {
        View view = new View(shown, this);
        Object pkId = shown instanceof NoCodeBillShowParameter ? ((NoCodeBillShowParameter) shown).getPkId() : null;
        if (pkId != null) {
            view.model.load(pkId);
        } else {
            view.model.createNewData();
        }
        Map<String, Object> shownInfo = new LinkedHashMap<>();
        shownInfo.put("formId", shown.getFormId());
        shownInfo.put("pageId", shown.getPageId());
        shownInfo.put("pkId", pkId);
        shownInfo.put("status", String.valueOf(shown.getStatus()));
        shownInfo.put("target", shown.getOpenStyle().getTargetKey());
        shownInfo.put("params", shown.getCustomParams());
        Journal.add("showForm", shownInfo);
    }

    /** Closes the view; a close call-back set by the plug-in that opened it is told. */
    @Override
    public void close() {
        Journal.add("close", getPageId());
        SessionManager.getCurrent().remove(getPageId());
        if (parameter.getCloseCallBack() != null && parameter.getCloseCallBack().getOwner() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) parameter.getCloseCallBack().getOwner())
                    .closedCallBack(new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId()));
        }
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Journal.add("executeClientCommand", command, List.of(args));
    }

    @Override
    public void openUrl(String url) {
        Journal.add("openUrl", url);
    }
}
