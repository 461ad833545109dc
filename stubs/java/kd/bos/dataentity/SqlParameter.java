// Stand-in for the platform's class kd.bos.dataentity.SqlParameter.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /**
     * The stub drops the name and SQL type, unlike the platform's class, which keeps them.
     */
    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
