// Stand-in for the platform's class kd.bos.nocode.utils.NcErrorUtil.
package kd.bos.nocode.utils;

import kd.bos.form.IFormView;
import kd.bos.util.ExceptionUtils;

public class NcErrorUtil {
    public static void showErrorNotificationDuplicatePerTrace(IFormView view, String message) {
        view.showErrorNotification(message);
    }

    public static String getStackTrace(Exception e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
