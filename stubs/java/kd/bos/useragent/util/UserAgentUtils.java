// Stand-in for the platform's class kd.bos.useragent.util.UserAgentUtils: hands on to eu.bitwalker.
package kd.bos.useragent.util;

import eu.bitwalker.useragentutils.UserAgent;

public class UserAgentUtils {
    public static UserAgent parseUserAgentString(String userAgent) {
        return UserAgent.parseUserAgentString(userAgent == null ? "" : userAgent);
    }
}
