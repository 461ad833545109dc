// Stand-in for the platform's class kd.bos.mvc.SessionManager: the open views of the session, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public void clear() {
        views.clear();
    }
}
