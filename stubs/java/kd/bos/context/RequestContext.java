// Stand-in for the platform's class kd.bos.context.RequestContext.
package kd.bos.context;

import standin.Platform;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    private String user(String key) {
        return Platform.user().getString(key);
    }

    public String getUserId() {
        return user("userId");
    }

    public long getCurrUserId() {
        return getUserId() == null ? 0L : Long.parseLong(getUserId());
    }

    public String getLoginIP() {
        return user("loginIP");
    }

    public String getQueryString() {
        return user("queryString") == null ? "" : user("queryString");
    }

    public String getUserAgent() {
        return user("userAgent") == null ? "" : user("userAgent");
    }

    public String getLang() {
        return user("lang") == null ? "zh_CN" : user("lang");
    }

    public String getTenantCode() {
        return user("tenant");
    }

    public long getOrgId() {
        return user("orgId") == null ? 0L : Long.parseLong(user("orgId"));
    }

    public String getClient() {
        return user("client");
    }
}
