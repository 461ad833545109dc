// Stand-in for the platform's interface kd.bos.mservice.svc.attach.IAttachmentField.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
    String getTableName();
}
