/*
 * Hosts a no-code bill inside this container's content panel and saves it through the container's
 * own save and submit buttons. afterBindData checks the targetFormId, its app id and an optional
 * pkId from the custom parameters and caches them in the page cache. It then opens the target bill
 * with display rules built from the inputContent parameter and caches the opened page's id. A
 * button click finds that page's view and runs the target entity's save operation there. On
 * success it may write the new key into a parent record, refresh the parent page and trigger a
 * workflow before closing this window.
 */
package kd.bos.nocode.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.useragent.util.UserAgentUtils;

public class NoCodeNestedBillContainerPlugin extends AbstractFormPlugin {
    private static final String CONTENT_PANEL = "contentpanel";
    private static final String OPERATE_PANEL = "operatepanel";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_SUBMIT = "btnsubmit";
    /**
     * Serves both as the custom parameter name read in getTargetFormId and as the page-cache key
     * that saveData reads.
     */
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String APPID = "appid";
    /**
     * Custom parameter name and page-cache key; the cached copy is written only after
     * checkAndCachePkId finds the record.
     */
    private static final String TARGET_PK_ID = "pkId";
    /**
     * Custom parameter whose value copy, in any letter case, marks the opened bill as a copy.
     */
    private static final String STATUS = "Status";
    private static final String STATUS_VIEW = "view";
    private static final String STATUS_COPY = "copy";
    /**
     * Page-cache key for the page id of the bill opened in the content panel, set in showBillForm
     * and read in getTargetView.
     */
    private static final String TARGET_FORM_PAGE_ID = "targetFormPageId";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    private static final Log LOG = LogFactory.getLog(NoCodeNestedBillContainerPlugin.class);
    public static final String API_SAVE_0 = "ApiSave_0";

    //工作流
    private static final String TRIGGER = "trigger";
    /**
     * Custom parameters read by triggerProcess: trigger must be a Boolean, triggerProcess a
     * decimal model id, triggerPkId any non-null key.
     */
    private static final String TRIGGER_PROCESS = "triggerProcess";
    private static final String TRIGGER_PKID = "triggerPkId";

    //update
    private static final String UPDATE = "update";
    /**
     * Custom parameters naming the parent record whose updateField receives the saved key.
     */
    private static final String PARENT_FORM_ID = "parentFormId";
    private static final String PARENT_PK_ID = "parentPkId";
    private static final String UPDATE_FIELD = "updateField";

    // refresh

    private static final String REFRESH = "refresh";
    /**
     * Custom parameters naming the open parent page to refresh and whether to reload all of its
     * fields from the database.
     */
    private static final String PARENT_PAGE_ID = "parentPageId";
    private static final String REFRESH_ALL = "refreshAll";

    /**
     * log
     */
    private static final Log log = LogFactory.getLog(NoCodeNestedBillContainerPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_SAVE);
        addClickListeners(BTN_SUBMIT);
    }

    @Override
    public void click(EventObject evt) {
        LOG.debug("触发点击事件：", evt);
        super.click(evt);
        // Only btnsave and btnsubmit are registered, so the source is one of them; both run the
        // same saveData, so submit runs the entity's save operation, not a separate submit.
        Button btn = (Button)evt.getSource();
        if(btn.getKey().equals(BTN_SAVE) || btn.getKey().equals(BTN_SUBMIT)){
            saveData();
        }
    }


    //获取目标form的view
    private IFormView getTargetView(){
        // No page id is cached when afterBindData stopped before opening the target bill.
        String pageId = getPageCache().get(TARGET_FORM_PAGE_ID);
        return SessionManager.getCurrent().getView(pageId);
    }

    private void saveData() {
        LOG.debug("执行保存操作");
        LOG.debug("当前pageCache={}", getPageCache());
        String targetFormId = getPageCache().get(TARGET_FORM_ID);
        IFormView view = getTargetView();
        // A missing view or a model still loading turns the click into a silent no-op.
        if(view == null){
            return;
        }
        if(!view.getModel().isDataLoaded()){
            // 数据尚未加载完成
            return;
        }
        FormConfig formConfig = FormMetadataCache.getFormConfig(targetFormId);
        LOG.debug("获取FormConfig，targetFormId: {}，formConfig: {}",targetFormId,formConfig);
        LOG.debug("获取FormConfig，formConfig json：{}", SerializationUtils.toJsonString(formConfig));
        String entityTypeId = formConfig.getEntityTypeId();
        // The save operation key comes from the operations of the entity type the target form is
        // bound to, not from the form id itself.
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityTypeId);
        String save = operations.getSave();
        //判断有没有保存操作
        if (StringUtils.isBlank(save)) {
            // The message template's %s is filled with the target form id.
            throw new KDBizException(
                    ResManager.loadKDString("%s 业务对象未配置保存操作。", "NoCodeNestedBillContainerPlugin_0", BOS_NOCODE_FORMPLUGIN, targetFormId));
        }
        // 执行保存操作
        OperationResult operationResult = view.invokeOperation(save);
        // The save runs inside the nested view, so it saves whatever the user entered there;
        // sendFormAction is called in both branches so that view's pending client updates go out
        // with this response whether or not the save succeeded.
        if(operationResult.isSuccess()) {
            //回写当前form
            Map<String, Object> arg = new HashMap<>(1);
            getView().sendFormAction(view);
            boolean success = true;
            try{
                // The first success key stands for the saved record; an empty key list throws here
                // and is handled like any other update failure.
                updateParentForm(operationResult.getSuccessPkIds().get(0));
            }catch (Exception e){
                LOG.warn(e);
                // A failed parent update is logged and shown, skips the workflow trigger, but
                // still lets the window close.
                success = false;
                getView().showErrorNotification(ResManager.loadKDString("更新关联表单记录值失败。", "NoCodeNestedBillContainerPlugin_1", BOS_NOCODE_FORMPLUGIN));
            }

            if(success) {
                try {
                    // Workflow errors are only shown as a notification; the close below still
                    // happens.
                    triggerProcess();
                } catch (Exception e) {
                    getView().showErrorNotification(ResManager.loadKDString("触发录入后流程失败。", "NoCodeNestedBillContainerPlugin_2", BOS_NOCODE_FORMPLUGIN));
                }
            }
            // closeWindow is queued last and unconditionally on the success path, keyed by this
            // container's page id.
            arg.put("pageId", getView().getPageId());
            // 最后关闭弹窗
            getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);

        }else{
            getView().sendFormAction(view);
        }
    }



    private void triggerProcess(){
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        // Casting a missing parameter to boolean unboxes null and throws NullPointerException,
        // which saveData catches and reports as a workflow failure.
        boolean trigger = (boolean)containerShowParameter.getCustomParam(TRIGGER);
        if(trigger){
            String triggerProcess = (String)containerShowParameter.getCustomParam(TRIGGER_PROCESS);
            Object triggerPkId = containerShowParameter.getCustomParam(TRIGGER_PKID);
            // A non-numeric triggerProcess throws NumberFormatException before the pk id check.
            long modelId = Long.parseLong(triggerProcess);
            if(triggerPkId == null){
                LOG.debug("getPkId invalid");
                throw new KDBizException("getPkId invalid");
            }
            NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId,triggerPkId.toString(),
                    "bizOperate");

        }
    }

    private void updateParentForm(Object pkId){
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        // update and refresh must both be present as booleans; a missing one throws
        // NullPointerException, which saveData reports as a parent update failure.
        boolean update = (boolean)containerShowParameter.getCustomParam(UPDATE);
        if(update){
            String parentFormId = (String)containerShowParameter.getCustomParam(PARENT_FORM_ID);
            Object parentPkId = containerShowParameter.getCustomParam(PARENT_PK_ID);
            String updateField = (String)containerShowParameter.getCustomParam(UPDATE_FIELD);
            // Loads the parent record from the database, sets updateField to the new key and saves
            // it, whether or not a parent page is open.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentPkId,parentFormId);
            dynamicObject.set(updateField,pkId);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        // Refresh is decided separately from update, so an open parent page can be refreshed even
        // when no parent record is written.
        boolean refresh = (boolean)containerShowParameter.getCustomParam(REFRESH);
        if(refresh){
            String parentPageId = (String)containerShowParameter.getCustomParam(PARENT_PAGE_ID);
            // The parent page is looked up by id in the current session and must still be open.
            IFormView view = SessionManager.getCurrent().getView(parentPageId);

            IDataModel model = view.getModel();
            //更新字段
            String updateField = (String)containerShowParameter.getCustomParam(UPDATE_FIELD);
            // Setting the field on the open page shows the new key there even when refreshAll is
            // false.
            if(updateField != null){
                model.setValue(updateField,pkId);
            }
            boolean refreshAll = (boolean)containerShowParameter.getCustomParam(REFRESH_ALL);
            // beginInit and endInit bracket the reload of every field from the database, and
            // setDataChanged(false) then clears the modified flag so the reloaded page is not seen
            // as edited.
            if(refreshAll){
                model.beginInit();
                // Collects the field keys of every entity of the parent type, header and entries
                // alike, into one flat list; the model must be an IBillModel for the cast below.
                List<String> fields = model.getDataEntityType().getAllEntities().values().stream().map(f -> f.getFields().keySet()).flatMap(Collection::stream).collect(Collectors.toList());
                ((IBillModel)model).syncDataFromDB(fields);
                model.endInit();
                model.setDataChanged(false);
            }
            // The parent page is not the one handling this request, so its rebuilt view is pushed
            // out through this container's response.
            view.updateView();
            getView().sendFormAction(view);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        OperationStatus operationStatus = getContainerOperationStatus();
        // Each entry maps a control key k to a state code v for the client setControlState action;
        // EDIT swaps the two codes used in ADDNEW, and any other status sends an empty list.
        ArrayList<Map<String, Object>> args = new ArrayList<>();
        // 按钮可见性
        if(operationStatus == OperationStatus.ADDNEW){
            //新增
            args.add(Maps.of("k",BTN_SAVE,"v", "4"));
            args.add(Maps.of("k",BTN_SUBMIT,"v", "1"));
        }else if(operationStatus == OperationStatus.EDIT){
            //编辑
            args.add(Maps.of("k",BTN_SAVE,"v", "1"));
            args.add(Maps.of("k",BTN_SUBMIT,"v", "4"));
        }
        IFormView view = getView();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.addAction("setControlState", args);
    }

    @Override
    public void afterBindData(EventObject e) {
        //获取targetForm,存入缓存
        String targetFormId = getTargetFormId();
        // The target form id is required; without it the container has nothing to open.
        if(StringUtils.isBlank(targetFormId)){
            throw new KDBizException("need targetFormId param");
        }
        // Cached so saveData can read it from the page cache on later requests.
        getPageCache().put(TARGET_FORM_ID,targetFormId);
        //获取appid，存入缓存
        String appId = FormMetaUtil.getAppIdByFormId(targetFormId);
        // A blank app id means no form metadata was found for the target form.
        if(StringUtils.isBlank(appId)){
           throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeNestedBillContainerPlugin_3", BOS_NOCODE_FORMPLUGIN));
        }
        String sErrorPkId = checkAndCachePkId(targetFormId);
        // A bad pkId only shows a notification and stops here, so the status is not set, no bill
        // is opened and no page id is cached, which makes later saves no-ops.
        if(StringUtils.isNotBlank(sErrorPkId)){
            getView().showErrorNotification(sErrorPkId);
            return;
        }

        getPageCache().put(APPID,appId);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        //获取当前@container的状态
        OperationStatus operationStatus = getContainerOperationStatus();
        // Drops any queued setFormStatus client action before the container takes the status it
        // was opened with.
        clientViewProxy.removeAction("setFormStatus");
        getView().setStatus(operationStatus);

        // Null when no pkId was given, so the target opens with no existing record.
        Object pkId = getPkId();
        showBillForm(targetFormId,pkId,operationStatus,appId);
    }
    //在容器面板中打开目标表单
    private void showBillForm(String targetFormId,Object pkId,OperationStatus operationStatus,String appId) {
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        // The same status is passed both as the form status and as the no-code bill status.
        parameter.setFormId(targetFormId);
        parameter.setStatus(operationStatus);
        parameter.setNocodeBillStatus(operationStatus);
        parameter.setAppId(appId);
        parameter.setPkId(pkId);
        parameter.setCustomParam("checkRightAppId", appId);
        // InContainer with target key contentpanel embeds the bill in this container instead of a
        // separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(CONTENT_PANEL);
        //复制
        if(STATUS_COPY.equalsIgnoreCase(getCustomParamStatus())){
            parameter.getCustomParams().put("iscopy",true);
        }
        parameter.getCustomParams().put("nested",true);
        // Null when inputContent is empty or its value array is empty.
        parameter.getCustomParams().put("buttonRules",anaButtonRules());
        // The page id is taken from the parameter before showForm and cached, because saveData
        // needs it to find the opened view on a later request.
        String pageId = parameter.getPageId();
        getPageCache().put(TARGET_FORM_PAGE_ID, pageId);
        getView().showForm(parameter);
    }

    private String getCustomParamStatus() {

        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        return (String)containerShowParameter.getCustomParam(STATUS);
    }

    /**
     * 解析按钮规则
     * @return
     */
    private JSONArray anaButtonRules() {
        // Returns null, leaving displayFields unset, when inputContent is empty or lists no
        // fields; otherwise one rule per field with a usable expression, followed by one forced
        // rule that sets hidden and state-coded fields.
        FormShowParameter containerShowParameter = this.getView().getFormShowParameter();
        String inputContent = (String)containerShowParameter.getCustomParam("inputContent");
        if(StringUtils.isEmpty(inputContent)){
            return null;
        }

        JSONObject jsonObject = JSON.parseObject(inputContent);
        // 每个字段对应哪条规则的解析
        JSONArray array = jsonObject.getJSONArray("value");
        if(array.size() == 0){
            return null;
        }
        JSONArray ret = new JSONArray();

        // displayFields gets every listed fieldName, even one with an unrecognised compareType;
        // fieldStatus gets only the four known types, each mapped to a code, for example mustinput
        // to 5, and a repeated field keeps its last code.
        HashSet<String> displayFields = new HashSet<>();
        HashMap<String, String> fieldStatus = new HashMap<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String field = object.getString("fieldName");
            displayFields.add(field);
            // 生成对应字段规则
            JSONObject rule = new JSONObject();
            String compareType = object.getString("compareType");
            switch (compareType){
                case "edit":
                    //可编辑
                    fieldStatus.put(field,"1");
                    break;
                case "mustinput":
                    // 必录
                    fieldStatus.put(field,"5");
                    break;
                case "disabled":
                    //禁用
                    fieldStatus.put(field,"2");
                    break;
                case "readonly":
                    fieldStatus.put(field,"3");
                    // 只读
                    break;
                default:
                    break;
            }
            if(object.containsKey("value")){
                // 如果使用规则引擎
                String value = object.getString("value");
                // value holds JSON array text; each element supplies the expression directly, or
                // through its rule object for valueType 2, or gives only a fieldValue that
                // buildExp turns into one, and later elements overwrite earlier ones.
                if(StringUtils.isNotEmpty(value)){
                   try{
                       JSONArray values = JSON.parseArray(value);
                       for (int j = 0; j < values.size(); j++) {
                           JSONObject exp = values.getJSONObject(j);
                           if(exp.containsKey("valueType")){
                               if(exp.getInteger("valueType") == 1){
                                   if(exp.containsKey("value")){
                                       rule.put("expression",exp);
                                   }else{
                                       // 这样就是只有fieldValue
                                       buildExp(rule, exp.getString("fieldValue"));
                                   }
                               }else if(exp.getInteger("valueType") == 2){
                                   // 动作型
                                   if(exp.containsKey("rule")){
                                       rule.put("expression",exp.getJSONObject("rule"));
                                   }
                               }
                           }else {
                               buildExp(rule, exp.getString("fieldValue"));
                           }
                       }

                   } catch (Exception e) {
                       // Text that is not a JSON array is treated as one literal value.
                       log.warn(e);
                       buildExp(rule, value);
                   }
                    // Per-field rules get ruletype 1 and are kept only when some element produced
                    // a non-empty expression; a JSONObject expression is checked through its JSON
                    // text.
                    rule.put("affectfldkeys", field);
                    rule.put("formid",getTargetFormId());
                    rule.put("ruletype","1");
                    if(rule.containsKey("expression") && StringUtils.isNotEmpty(rule.getString("expression"))){
                        ret.add(rule);
                    }
                }
            }
        }
        // Hidden fields are the target entity's properties not in displayFields, with date-range
        // halves folded to a base name: properties amount, period_startdate and period_enddate
        // with only period_startdate displayed give amount and period, and period is then dropped
        // as a displayed range, leaving amount.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(getTargetFormId());
        DataEntityPropertyCollection properties = dt.getProperties();
        Set<String> hideFields = properties.stream().map(IMetadata::getName).map(f -> {
            if (f.endsWith("_startdate")) {
                // replace removes every occurrence of the text, not just the trailing suffix.
                return f.replace("_startdate", "");
            } else if (f.endsWith("_enddate")) {
                return f.replace("_enddate", "");
            } else {
                return f;
            }
        }).filter(e -> !displayFields.contains(e)).collect(Collectors.toSet());

        Set<String> dataRangeField = displayFields.stream().filter(f -> f.endsWith("_startdate") || f.endsWith("_enddate")).map(f -> {
            if (f.endsWith("_startdate")) {
                return f.replace("_startdate", "");
            } else {
                return f.replace("_enddate", "");
            }
        }).collect(Collectors.toSet());
        hideFields.removeAll(dataRangeField);
        // Set order is unspecified, so field order in affectfldkeys and in the action list can
        // vary.
        String fields = String.join(",", hideFields);
        JSONObject rule = new JSONObject();
        rule.put("affectfldkeys", fields);
        // Builds a JSON array as text, actionType 4 for each hidden field and then each
        // fieldStatus code, for example
        // [{"actionType":4,"fieldName":"amount"},{"actionType":5,"fieldName":"remark"}], with the
        // last trailing comma removed.
        StringBuilder exp = new StringBuilder();
        exp.append("[");
        hideFields.forEach(field -> exp.append("{\"actionType\":4,\"fieldName\":\"").append(field).append("\"},"));
        fieldStatus.forEach((k,v)->exp.append("{\"actionType\":").append(v).append(",\"fieldName\":\"").append(k).append("\"},"));
        exp.deleteCharAt(exp.length() - 1);
        exp.append("]");
        rule.put("trueaction",exp.toString());
        // This rule, with expression force:true and ruletype 0, is always appended after the
        // per-field rules.
        rule.put("expression","force:true");
        rule.put("formid",getTargetFormId());
        rule.put("ruletype","0");

        ret.add(rule);
        // displayFields is stored on this container's own show parameter, not on the nested
        // bill's.
        containerShowParameter.getCustomParams().put("displayFields", displayFields);
        return ret;
    }

    private static void buildExp(JSONObject rule, String value){
        // An empty value leaves any earlier expression in the rule as it was.
        if(StringUtils.isEmpty(value)){
            return;
        }
        JSONObject exp = new JSONObject();
        exp.put("valueType",1);
        // Text containing @ is used as given; other text v becomes 'v'@@'v'@@1, so abc becomes
        // 'abc'@@'abc'@@1, and the result is stored as JSON text, replacing any earlier
        // expression.
        if (value.contains("@")) {
            exp.put("value", value);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("'").append(value).append("'")
                    .append("@@")
                    .append("'").append(value).append("'")
                    .append("@@")
                    .append("1");
            exp.put("value", builder.toString());
        }
        rule.put("expression",exp.toJSONString());
    }

    //校验pkId,存入缓存
    private String checkAndCachePkId(String targetFormId){
        // Returns an error message to show, or null when the pkId is blank or names an existing
        // record; only an existing record's id is cached.
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        String sPkId = (String)containerShowParameter.getCustomParam(TARGET_PK_ID);
        if(StringUtils.isBlank(sPkId)){
            return null;
        }
        // Non-numeric ids are rejected before any database read, with the same message as a
        // missing record.
        if(!StringUtils.isNumeric(sPkId)){
            return ResManager.loadKDString("数据不存在。", "NoCodeNestedBillContainerPlugin_4", BOS_NOCODE_FORMPLUGIN);
        }
        // The record is loaded by the entity number resolved from the form id, not by the form id
        // itself.
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
        //查看pkId是否存在
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(sPkId), formNumber);
        if(dynamicObject == null){
            return ResManager.loadKDString("数据不存在。", "NoCodeNestedBillContainerPlugin_4", BOS_NOCODE_FORMPLUGIN);
        }
        getPageCache().put(TARGET_PK_ID, sPkId);
        return null;
    }

    protected String getTargetFormId() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return (String)containerShowParameter.getCustomParam(TARGET_FORM_ID);
    }
    protected Object getPkId(){
        // Only validated numeric ids reach the cache, so this yields a Long, or null when none was
        // given.
        String sPkId = getPageCache().get(TARGET_PK_ID);
        if(StringUtils.isBlank(sPkId)){
            return null;
        }
        return Long.parseLong(sPkId);
    }

    protected OperationStatus getContainerOperationStatus(){
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        // The status this container was opened with drives button states, its own status and the
        // nested bill's status.
        return containerShowParameter.getStatus();
    }

    private boolean isMobile() {
        // Decides from the request's user agent string whether the operating system is a mobile
        // device.
        String userAgent = RequestContext.get().getUserAgent();
        return UserAgentUtils.parseUserAgentString(userAgent).getOperatingSystem().isMobileDevice();
    }

}
