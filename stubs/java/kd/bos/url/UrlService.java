// Stand-in for the platform's class kd.bos.url.UrlService.
package kd.bos.url;

import com.alibaba.fastjson.JSONObject;
import standin.Platform;

public class UrlService {
    /** The setting "domainUrls".<tenantCode>. */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        JSONObject urls = (JSONObject) Platform.setting("domainUrls");
        return urls == null ? null : urls.getString(tenantCode);
    }
}
