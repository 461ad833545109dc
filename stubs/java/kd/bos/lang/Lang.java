// Stand-in for the platform's class kd.bos.lang.Lang.
package kd.bos.lang;

import kd.bos.context.RequestContext;

import java.util.Locale;

public class Lang {
    private final Locale locale;

    private Lang(Locale locale) {
        this.locale = locale;
    }

    /** The user's language. */
    public static Lang get() {
        String[] parts = RequestContext.get().getLang().split("_");
        return new Lang(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
    }

    public Locale getLocale() {
        return locale;
    }
}
