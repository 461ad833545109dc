/*
 * Handles the callgpt item of the tbmain toolbar. It reads the gai_prompt record with a fixed
 * number from the business data cache and puts its id into kdtest_textfield. It then calls the
 * GaiPromptService syncCall business service with that id and a bill description, and shows the
 * returned map as text in kdtest_codeeditap.
 */
package kd.bos.nocode;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

public class NoCodeSitTestPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "callgpt":
                callgpt();
                getView().showMessage("callgpt成功");
                break;

        }
    }

    private void callgpt() {
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", "prompt-2408233E943D70")};
        Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
        // get() throws NoSuchElementException when no prompt with that number is cached, so no
        // success message is shown.
        DynamicObject promptData = prompt.values().stream().findFirst().get();
        this.getModel().setValue("kdtest_textfield",promptData.get("id"));
        String input = getView().getPageCache().get("bill_info");
        // A missing or whitespace-only bill_info page-cache value falls back to the built-in
        // purchase request description.
        if (StringUtils.isBlank(input)) {
            input = "单据名称：采购申请单\n" +
                    "表头信息：单据编号、单据状态、组织、申请部门、申请人、申请日期、审批人、价税合计、币别、项目、预算总金额、可用金额、备注\n" +
                    "表体信息：物料编码、物料名称、计量单位、数量、税率、税额、单价、金额、价税合计\n" +
                    "表头信息1：总计、原借款、部门领导审批";
        }
        Map<String, String> blank_params = new HashMap<>(16);
        // Arguments go as prompt id, input text, empty parameter map; the result is cast unchecked
        // to a map.
        Map<String, Object> ret = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", new Object[] {promptData.get("id"),input, blank_params });
        CodeEdit codeEdit = this.getControl("kdtest_codeeditap");
        codeEdit.setText(ret.toString());
    }

}
