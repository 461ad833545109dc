// Stand-in for the platform's enum kd.bos.bill.BillOperationStatus.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
