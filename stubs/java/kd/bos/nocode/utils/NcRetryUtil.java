// Stand-in for the platform's class kd.bos.nocode.utils.NcRetryUtil.
package kd.bos.nocode.utils;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class NcRetryUtil {
    /** Runs the action up to maxTries times, until the result is accepted; gives the last result. */
    public static <T> T withRetry(Supplier<T> action, int maxTries, Predicate<T> isSuccess) {
        T result = null;
        for (int i = 0; i < maxTries; i++) {
            result = action.get();
            if (isSuccess.test(result)) {
                break;
            }
        }
        return result;
    }
}
