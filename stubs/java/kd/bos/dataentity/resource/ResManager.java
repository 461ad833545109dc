// Stand-in for the platform's class kd.bos.dataentity.resource.ResManager.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * The stub returns the text as given and ignores the resource id, unlike the platform, which
     * looks the text up by that id.
     */
    public static String loadKDString(String text, String resourceId, String projectName) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return String.format(text, args);
    }
}
