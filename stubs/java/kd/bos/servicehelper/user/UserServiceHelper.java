// Stand-in for the platform's class kd.bos.servicehelper.user.UserServiceHelper.
package kd.bos.servicehelper.user;

import com.alibaba.fastjson.JSONObject;
import standin.Journal;
import standin.Platform;

import java.util.Map;

/** Themes: records "userThemes".<userId> (the user's theme) and "themes".<number>.css. */
public class UserServiceHelper {
    public static Map<String, Object> getUserTheme(Long userId) {
        return Platform.group("userThemes").getJSONObject(String.valueOf(userId));
    }

    /** A theme given by number. */
    public static void setUserTheme(Long userId, String themeNum) {
        setTheme(userId, new JSONObject(Map.of("themeNum", themeNum)));
    }

    /** A theme given by id. */
    public static void setUserTheme(Long userId, Long themeId) {
        setTheme(userId, new JSONObject(Map.of("themeId", themeId)));
    }

    private static void setTheme(Long userId, JSONObject theme) {
        Platform.group("userThemes").put(String.valueOf(userId), theme);
        Journal.add("userTheme", userId, theme);
    }

    public static String getThemeCSS(String themeNum) {
        JSONObject theme = Platform.group("themes").getJSONObject(themeNum);
        return theme == null ? null : theme.getString("css");
    }
}
