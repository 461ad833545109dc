// Stand-in for the platform's class kd.bos.nocode.util.ListConfigUtils.
package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import standin.Platform;

public class ListConfigUtils {
    /** Appends the form's system fields (form record "sysFields": {key: caption}) as display properties. */
    public static void addExtraFieldsForRefBill(String billEntityId, JSONArray data) {
        JSONObject form = Platform.form(billEntityId);
        JSONObject sys = form == null ? null : form.getJSONObject("sysFields");
        if (sys == null) {
            return;
        }
        for (String key : sys.keySet()) {
            DispProp prop = new DispProp();
            prop.setProperyKey(key);
            prop.setPropertyCaption(sys.getString(key));
            data.add(prop);
        }
    }
}
