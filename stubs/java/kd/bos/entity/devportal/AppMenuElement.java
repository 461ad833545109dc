// Stand-in for the platform's class kd.bos.entity.devportal.AppMenuElement.
package kd.bos.entity.devportal;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.LocaleString;

import java.util.Map;

/** A menu of an app record: {formId, name: {lang: text}}; changes write to the record. */
public class AppMenuElement {
    private final JSONObject record;

    public AppMenuElement(JSONObject record) {
        this.record = record;
    }

    public String getFormId() {
        return record.getString("formId");
    }

    @SuppressWarnings("unchecked")
    public LocaleString getName() {
        return LocaleString.fromMap((Map<String, String>) (Map<?, ?>) record.getJSONObject("name"));
    }

    public void setName(LocaleString name) {
        record.put("name", new JSONObject(Map.copyOf(name)));
    }
}
