// Stand-in for the platform's class kd.bos.form.FormShowParameter.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import com.alibaba.fastjson.JSONObject;
import standin.Db;
import standin.Platform;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String pageId = "page" + Db.nextId();
    private OperationStatus status;
    private boolean hasRight;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The stand-in opens forms by id only. */
    public void setAppId(String appId) {
    }

    /** The caption of the form's record. */
    public String getFormName() {
        JSONObject form = Platform.form(formId);
        return form == null ? null : form.getString("caption");
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** Whether the form's record says its runtime metadata changed after the page opened ("runtimeMetaChanged"). */
    public boolean isRuntimeMetaChanged() {
        JSONObject form = Platform.form(formId);
        return form != null && form.getBooleanValue("runtimeMetaChanged");
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
