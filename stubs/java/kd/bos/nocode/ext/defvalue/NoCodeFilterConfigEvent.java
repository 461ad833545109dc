// Stand-in for the platform's class kd.bos.nocode.ext.defvalue.NoCodeFilterConfigEvent.
package kd.bos.nocode.ext.defvalue;

import java.util.Map;

public class NoCodeFilterConfigEvent {
    private final String realFormId;
    private final Map<String, Object> param;

    public NoCodeFilterConfigEvent(String realFormId, Map<String, Object> param) {
        this.realFormId = realFormId;
        this.param = param;
    }

    public String getRealFormId() {
        return realFormId;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
