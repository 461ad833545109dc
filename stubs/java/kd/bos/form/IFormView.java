// Stand-in for the platform's interface kd.bos.form.IFormView.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    <T> T getService(Class<T> type);

    <T> T getControl(String key);

    void sendFormAction(IFormView view);

    void setStatus(OperationStatus status);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    IFormView getParentView();

    void updateView();

    String getPageId();

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void close();

    void executeClientCommand(String command, Object... args);

    void openUrl(String url);
}
