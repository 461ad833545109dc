// Stand-in for the platform's class kd.bos.nocode.constant.WfConsts.
package kd.bos.nocode.constant;

import java.util.regex.Pattern;

public final class WfConsts {
    /** A whole process-variable reference, e.g. ${proc.rows}. */
    public static final Pattern varProcPattern = Pattern.compile("\\$\\{proc\\.[^}]+}");
    /** A node's assignee reference, e.g. ${proc.audit1_assignee}. */
    public static final Pattern varProcPattern_ASSIGNEE = Pattern.compile("\\$\\{proc\\.[^}]*_assignee}");
    /** A whole reference in id form, e.g. ${proc.rows_id}. */
    public static final Pattern varProcWithIdPattern = Pattern.compile("\\$\\{proc\\.[^}]+_id}");

    private WfConsts() {
    }

    public enum FireTypeEnum {
        EDITSUBMIT, NEWSUBMIT, NEWANDEDITSUBMIT;

        public String getCode() {
            return name().toLowerCase();
        }
    }

    public enum WfLockStatusEnum {
        LOCKED, UNLOCKED;

        public String getCode() {
            return name().toLowerCase();
        }
    }
}
