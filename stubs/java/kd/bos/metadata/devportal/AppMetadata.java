// Stand-in for the platform's class kd.bos.metadata.devportal.AppMetadata.
package kd.bos.metadata.devportal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.devportal.AppMenuElement;

import java.util.List;
import java.util.stream.Collectors;

/** An app's record (apps.<id>), its menus under "menus": [{formId, name: {lang: text}}]. */
public class AppMetadata {
    private final String id;
    private final JSONObject record;

    public AppMetadata(String id, JSONObject record) {
        this.id = id;
        this.record = record;
    }

    public String getId() {
        return id;
    }

    public JSONObject getRecord() {
        return record;
    }

    public List<AppMenuElement> getAppMenus() {
        JSONArray menus = record.getJSONArray("menus");
        return menus == null ? List.of() : menus.stream().map(m -> new AppMenuElement((JSONObject) m)).collect(Collectors.toList());
    }
}
