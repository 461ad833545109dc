// Stand-in for the platform's class kd.bos.util.StringUtils.
package kd.bos.util;

public class StringUtils {
    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }
}
