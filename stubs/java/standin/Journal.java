// Stand-in runtime: the one journal of every visible effect of a run, in the order it happened.
package standin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public final class Journal {
    private static final List<String> LINES = new ArrayList<>();

    private Journal() {
    }

    /** Records one effect: its kind, then each part (text as it is, anything else as JSON). */
    public static void add(String kind, Object... parts) {
        StringBuilder line = new StringBuilder(kind);
        for (Object part : parts) {
            line.append(' ').append(part instanceof String ? part : JSON.toJSONString(part));
        }
        LINES.add(line.toString());
    }

    public static List<String> lines() {
        return LINES;
    }

    public static void clear() {
        LINES.clear();
    }
}
