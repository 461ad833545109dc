// Stand-in for the platform's class kd.bos.dataentity.entity.LocaleString: texts by language, read in the user's one.
package kd.bos.dataentity.entity;

import kd.bos.context.RequestContext;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            text.putAll(map);
        }
        return text;
    }

    public String getLocaleValue() {
        return get(RequestContext.get().getLang());
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
