// Stand-in for the platform's class kd.bos.orm.query.QFilter: a condition on a property, turned into parameterised SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final String property;
    private final String compareType;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The SQL condition, with its values appended to params. */
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder(property);
        if (compareType.endsWith("in")) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? List.of((Object[]) value) : Collections.singletonList(value);
            if (items.isEmpty()) {
                sql = new StringBuilder("in".equals(compareType) ? "1 = 0" : "1 = 1");
            } else {
                sql.append(' ').append(compareType).append(" (");
                for (Object item : items) {
                    sql.append(sql.charAt(sql.length() - 1) == '(' ? "?" : ", ?");
                    params.add(item);
                }
                sql.append(')');
            }
        } else {
            sql.append(' ').append(compareType).append(" ?");
            params.add(value);
        }
        for (QFilter other : ands) {
            sql.append(" and ").append(other.toSql(params));
        }
        return sql.toString();
    }

    /** The where clause of all filters joined by and, or an empty text when there are none. */
    public static String where(QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(params));
                }
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }
}
