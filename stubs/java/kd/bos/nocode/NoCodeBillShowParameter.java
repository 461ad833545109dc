// Stand-in for the platform's class kd.bos.nocode.NoCodeBillShowParameter: the parameter of a no-code bill.
package kd.bos.nocode;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class NoCodeBillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus nocodeBillStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The stand-in keeps the no-code status only. */
    public void setBillStatus(BillOperationStatus billStatus) {
    }

    public OperationStatus getNocodeBillStatus() {
        return nocodeBillStatus;
    }

    public void setNocodeBillStatus(OperationStatus nocodeBillStatus) {
        this.nocodeBillStatus = nocodeBillStatus;
    }
}
