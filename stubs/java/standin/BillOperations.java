// Stand-in runtime: the operations of a bill view (save, submit, saveandnew, copy, new, delete) on its BillModel.
package standin;

import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.orm.query.QFilter;

import java.util.List;
import java.util.Map;

public final class BillOperations {
    private BillOperations() {
    }

    /**
     * Runs the operation of the view's form: its record "operations".<key> = {"type": "save|submit|saveandnew|copy|new|delete",
     * "mustInput": [fields]} (type defaults to the key). An operation the form lacks, or a blank must-input field, fails.
     */
    public static OperationResult invoke(View view, String key, OperateOption option) {
        Map<String, String> variables = option == null ? Map.of() : option.getVariables();
        Journal.add("operation", view.getPageId(), key, variables);
        OperationResult result = new OperationResult();
        String formId = view.getFormShowParameter().getFormId();
        JSONObject form = Platform.form(formId);
        JSONObject op = form == null || form.getJSONObject("operations") == null ? null : form.getJSONObject("operations").getJSONObject(key);
        BillModel model = view.getModel();
        if (op == null) {
            result.setMessage("操作 " + key + " 不存在。");
        } else {
            String type = op.getString("type") == null ? key : op.getString("type");
            switch (type) {
                case "save", "submit", "saveandnew" -> {
                    for (Object field : op.getJSONArray("mustInput") == null ? List.of() : op.getJSONArray("mustInput")) {
                        Object value = model.getValue(field.toString());
                        if (value == null || value.toString().isBlank()) {
                            result.setMessage(field + " 必须填写。");
                        }
                    }
                    if (result.isSuccess()) {
                        Orm.save(model.getDataEntity());
                        result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                        if (!"false".equals(variables.get("isshowmessage"))) {
                            view.showSuccessNotification("保存成功");
                        }
                        if ("saveandnew".equals(type)) {
                            model.createNewData();
                        }
                        setPk(view, "saveandnew".equals(type) ? null : model.getDataEntity().getPkValue(),
                                "saveandnew".equals(type) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
                    }
                }
                case "new" -> {
                    model.createNewData();
                    setPk(view, null, OperationStatus.ADDNEW);
                }
                case "copy" -> {
                    DynamicObject copy = new DynamicObject(formId);
                    model.getDataEntity().getValues().forEach((name, value) -> {
                        if (!"id".equals(name)) {
                            copy.set(name, value);
                        }
                    });
                    model.setDataEntity(copy);
                    setPk(view, null, OperationStatus.ADDNEW);
                }
                case "delete" -> {
                    Object pk = model.getValue("id");
                    if (pk == null || Orm.delete(formId, new QFilter[]{new QFilter("id", "=", pk)}) == 0) {
                        result.setMessage("数据不存在。");
                    } else {
                        result.getSuccessPkIds().add(pk);
                    }
                }
                default -> result.setMessage("操作 " + key + " 不存在。");
            }
        }
        if (!result.isSuccess()) {
            view.showErrorNotification(result.getMessage());
        }
        return result;
    }

    private static void setPk(View view, Object pk, OperationStatus status) {
        if (view.getFormShowParameter() instanceof NoCodeBillShowParameter) {
            ((NoCodeBillShowParameter) view.getFormShowParameter()).setPkId(pk);
        }
        if (view.getFormShowParameter().getStatus() != status) {
            view.setStatus(status);
        }
    }
}
