/*
 * Hosts a no-code bill form inside a container page and drives that form's toolbar. afterBindData
 * works out the target form, record id, workflow lock, task and share context, then chooses an
 * operation status, checks permissions and opens the bill in the content panel. It keeps the
 * bill's page id in the page cache. Button handlers later look up that child view by the cached
 * id, check it and invoke save, save-and-new, new, copy, delete or a switch to edit on it, then
 * forward the child's queued client actions through this view. The page cache is the shared state,
 * and beforeBindData must fill its share and nested flags before afterBindData and the handlers
 * read them.
 */
package kd.bos.nocode.form;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.form.control.NoCodeBizButton;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.BizButtonUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.ShareInputMode;
import kd.bos.nocode.wf.NoCodeWfRecordApiService;
import kd.bos.nocode.wf.NoCodeWfService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.useragent.util.UserAgentUtils;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Form plugin of the container page. The only instance state is the deferred share-record
 * callback; every other value handlers need later (form id, app id, pk id, child page id, bypass
 * flags, serialized workflow nodes) is written to the page cache and read back from there on later
 * events.
 */
public class NoCodeBillContainerPlugin extends AbstractFormPlugin {
    // 内容容器
    private static final String CONTENT_PANEL = "contentpanel";
    // 操作容器
    private static final String OPERATE_PANEL = "operatepanel";

    // 按钮
    private static final String STD_BTN_PREFIX = "btn";
    /**
     * Every standard button key starts with STD_BTN_PREFIX, and onGetControl skips all keys with
     * that prefix. A new standard button must keep the prefix, be registered in registerListener
     * and get a case in click.
     */
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_SUBMIT = "btnsubmit";
    private static final String BTN_SAVE_AND_NEW = "btnsaveandnew";
    private static final String BTN_SAVE_AND_COPY = "btnsaveandcopy";
    private static final String BTN_COPY = "btncopy";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_DEL = "btndel";

    // 复制
    private static final String OPERATE_KEY_COPY = "copy";
    // 删除
    private static final String OPERATE_KEY_DELETE = "delete";
    // 保存并新建
    private static final String OPT_SAVEANDNEW = "saveandnew";
    // 新建
    private static final String OPT_NEW = "new";

    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String NAME = "name";

    /**
     * Used both as the container's custom parameter name and as the page cache key. Several
     * methods spell the literal "targetFormId" directly, so renaming the value means changing
     * those spots too.
     */
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String APPID = "appid";
    /**
     * Same key for the container custom parameter and the page cache entry. The cached value is
     * the decimal text of the record id, which getPkId parses back to a Long.
     */
    private static final String  TARGET_PK_ID = "pkId";
    /**
     * Name of the container custom parameter holding the requested status text, such as "view",
     * "copy" or "ADDNEW". Its case varies between callers, so readers compare it
     * case-insensitively, except setButtonStatus.
     */
    private static final String  STATUS = "Status";
    private static final String  STATUS_VIEW = "view";
    private static final String  STATUS_COPY = "copy";
    // 目标表单页面id
    private static final String TARGET_FORM_PAGE_ID = "targetFormPageId";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";

    private static final String BIZ_BTN = "bizbtn_";


    private static final Log LOG = LogFactory.getLog(NoCodeBillContainerPlugin.class);
    public static final String API_SAVE_0 = "ApiSave_0";
    public static final String UNDEFINED = "undefined";

    /**
     * Resolved through ResManager on every call. The same text is used by saveData and edit when
     * they refuse a locked record, and by afterBindData when it downgrades the page to view.
     */
    private String getWfLockMessage() {
        return ResManager.loadKDString("流程锁定中，不可编辑。", "NoCodeBillContainerPlugin_1", BOS_NOCODE_FORMPLUGIN);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these eight standard buttons are routed through click. Configured business buttons
        // are not registered here; onGetControl builds them as their own runtime controls.
        addClickListeners(BTN_SAVE, BTN_SUBMIT, BTN_SAVE_AND_NEW, BTN_SAVE_AND_COPY, BTN_COPY, BTN_DEL, BTN_NEW, BTN_EDIT);
    }

    @Override
    public void click(EventObject evt) {
        LOG.debug("触发点击事件：", evt);
        super.click(evt);
        // The cast relies on every click source being a Button, which holds because only the keys
        // registered above reach this handler. Save and submit share one path, saveData.
        Button btn = (Button) evt.getSource();
        switch (btn.getKey()) {
            case BTN_SAVE:
            case BTN_SUBMIT:
                saveData();
                break;
            case BTN_SAVE_AND_NEW:
                saveAndNewData();
                break;
            case BTN_SAVE_AND_COPY:
                saveAndCopy();
                break;
            case BTN_COPY:
                copy();
                break;
            case BTN_NEW:
                add();
                break;
            case BTN_DEL:
                del();
                break;
            case BTN_EDIT:
                edit();
                break;
            default:
                break;
        }
    }

    private IFormView getTargetView() {
        // When no child was opened or its page is gone, this returns null. Every handler treats
        // that null as "nothing to act on" and returns without showing a message.
        String pageId = this.getPageCache().get(TARGET_FORM_PAGE_ID);
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * 从页面缓存取应用id，缓存中没有时根据表单id获取并缓存
     * @return
     */
    private String getAppIdFromCache() {
        // Lazy fill: afterBindData normally stores the app id already. Otherwise it is derived
        // from the cached target form id once and then reused.
        String appid = this.getPageCache().get(APPID);
        if(appid == null) {
            String formid = this.getPageCache().get(TARGET_FORM_ID);
            appid = FormMetaUtil.getAppIdByFormId(formid);
            this.getPageCache().put(APPID, appid);
        }
        return appid;
    }

    /**
     * Save steps in this order: child present and loaded, metadata version unchanged, workflow
     * lock, permission (skipped for the current task input user), save operation, then client
     * updates. Only after a successful save do task completion, pk caching, afterSave and the
     * audit-mode reload run.
     */
    private void saveData() {
        LOG.debug("执行保存操作");
        LOG.debug("当前pageCache={}", this.getPageCache());
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = getTargetView();
        if (null == view) {
            return;
        }
        // A child whose model has no data yet has nothing to save, so the click is ignored without
        // a notification.
        if (!view.getModel().isDataLoaded()) {
            return;
        }
        String sError = preCheck(view);
        if (StringUtils.isNotBlank(sError)) {
            getView().showErrorNotification(sError);
            return;
        }
        // 目标表单状态
        OperationStatus status = getTargetOperationStatus();
        // The status used below comes from the child view's show parameter, not from the
        // container. It therefore reflects a switch to EDIT made earlier by edit().
        WfConsts.WfLockStatusEnum wfLockStatus = getWfLockStatus();
        String auditTaskId = getAuditTaskId();
        // A locked record in EDIT may still be saved when the page was opened for a user task
        // (activity id present) or an audit task (taskId present). Example: locked, EDIT, no
        // activity id, no taskId gives the lock message and no save.
        if(wfLockStatus == WfConsts.WfLockStatusEnum.LOCKED
            && status == OperationStatus.EDIT) {
            if(!isUserTask() && StringUtils.isBlank(auditTaskId)) {
                getView().showErrorNotification(getWfLockMessage());
                return;
            }
        }

        // When the user is listed as the task's input user and holds a live task, all function,
        // data and share checks in the block below are skipped.
        boolean isCurrentInputUser = isCurrentInputUser();

        String appid = getAppIdFromCache();
        String formid = getTargetFormId();
        boolean check = false;
        // Permission is chosen by the child status. EDIT or VIEW needs edit rights unless the
        // share config granted them. ADDNEW on a share link is allowed within the input limit.
        // ADDNEW otherwise needs the input right. Any other status leaves check false.
        if(!isCurrentInputUser) {
            if(status == OperationStatus.EDIT || status == OperationStatus.VIEW) {
                // canEdit only refuses when a share config sets editType to hasEndDate and the
                // record is older than the allowed edit time. Ordinary, non-share pages always
                // pass this step.
                if(!canEdit(status.name(), formid)) {
                    getView().showErrorNotification("保存失败，已超出记录可修改时间。");
                    return;
                }
                // The flag is "true" only when beforeBindData or isShareInput granted edit through
                // the share link; otherwise both function and row-level edit rights are required.
                String pass = this.getPageCache().get(PASS_EDIT_PERM);
                if("true".equals(pass)) {
                    check = true;
                }else{
                    check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid) && NoCodePermHelper.checkDataEditPermInNoCode(formid, getPkId());
                }
            } else if (status == OperationStatus.ADDNEW) {
                // 分享录入：放行权限并校验、记录填写次数
                String shareId = getShareId();
                // Opening through a share link grants the input right directly, but the
                // per-visitor input limit below still applies.
                if(NoCodePermHelper.isShare(appid, formid, shareId)) {
                    check = true;
                    ShareInputMode mode = NoCodePermHelper.getAddShareMode(shareId);
                    // Counting uses the same ip or phone value that the share record will store.
                    // INPUT_ONCE keeps the limit at 1 and user-defined mode reads it from config.
                    // Example: limit 3 with 3 stored records is refused; with 2 it saves, and the
                    // new record makes it 3.
                    if(mode == ShareInputMode.INPUT_USER_DEFINE || mode == ShareInputMode.INPUT_ONCE) {
                        int existRecord = getRecord(shareId);
                        int limitRecord = 1;
                        if(mode == ShareInputMode.INPUT_ONCE) {
                        } else {
                            limitRecord = NoCodePermHelper.getUserDefineInput(shareId);
                        }
                        if (existRecord >= limitRecord) {
                            getView().showErrorNotification("你已达到最大填写次数，不允许再次提交。");
                            return;
                        }
                    }
                    // The callback is built once per plugin instance and runs from afterSave.
                    // afterSave is reached only after a successful save, so a failed save is not
                    // counted. Once set it stays set, and afterSave runs it whenever it is
                    // non-null.
                    if(addShareInputRecord == null) {
                        addShareInputRecord = newShareInputRecord();
                    }
                } else {
                    check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
                }
            }
            if (!check){
                getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
                return;
            }
        }

        // The save operation key comes from the entity type behind the target form. A form whose
        // entity has no save operation throws rather than showing a notification.
        FormConfig formConfig = FormMetadataCache.getFormConfig(targetFormId);
        LOG.debug("获取FormConfig，targetFormId: {}，formConfig: {}", targetFormId, formConfig);
        LOG.debug("获取FormConfig，formConfig json：{}", SerializationUtils.toJsonString(formConfig));
        String entityTypeId = formConfig.getEntityTypeId();

        //执行保存操作
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityTypeId);
        String save = operations.getSave();
        if (StringUtils.isBlank(save)) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置保存操作。", "NoCodeBillContainerPlugin_2", BOS_NOCODE_FORMPLUGIN, targetFormId));
        }

        // Empty unless procInstId, business key and activity id are all given. Otherwise it is the
        // current user's task on that activity, turned into text.
        String taskId = getInputTaskId();
        if (StringUtils.isNotBlank(taskId) && status == OperationStatus.EDIT) {
            try {
                LOG.debug("页面提交，taskId={}", taskId);
                // A task id of "0" stops the save with a message saying the user is no longer the
                // task's handler.
                if (Objects.equals("0", taskId)) {
                    getView().showErrorNotification(ResManager.loadKDString("您已经不是任务的处理人，不能操作。", "NoCodeBillContainerPlugin_8", BOS_NOCODE_FORMPLUGIN));
                    return;
                }

            } catch (Exception e) {
                LOG.debug("完成任务失败：{}", e.getMessage(), e);
                getView().showErrorNotification(e.getMessage());
                return;
            }
        }
        // On mobile the child gets the ignoreRules custom parameter before saving. copy() sets the
        // same parameter for every device.
        boolean mobile = isMobile();
        if (mobile) {
            view.getFormShowParameter().setCustomParam("ignoreRules", "true");
        }
        OperateOption operateOption = getOperateOption();
        // The option carries the workflow trigger mode, the trigger process of a cached input
        // node, and suppression of operation messages in audit view.
        OperationResult operationResult = view.invokeOperation(save, operateOption);
        if (operationResult.isSuccess()) {
            // The input task is completed only after the save succeeded, only for a real task id
            // and only in EDIT. A failure inside completeTask is not caught here.
            if (StringUtils.isNotBlank(taskId) && !"0".equalsIgnoreCase(taskId) && status == OperationStatus.EDIT) {
                NoCodeWfRecordApiService noCodeWfRecordApiService = (NoCodeWfRecordApiService) ServiceFactory.getService("NoCodeWfRecordApiService");
                noCodeWfRecordApiService.completeTask(Long.parseLong(taskId), WfTaskActionEnum.handle.toString());
            }

            // Desktop just forwards the child's queued actions. Mobile first drops the child's
            // ShowNotificationMsg action, then forwards, refreshes the model cache and tells the
            // client through mobSaveSuccess.
            if(!mobile) {
                getView().sendFormAction(view);
            }
            if (mobile) {
                IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
                clientViewProxy.removeAction("ShowNotificationMsg");
                getView().sendFormAction(view);

                view.getModel().updateCache();

                clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("mobSaveSuccess", null);
            }
            // The new ids go to the client as setPkId, and the first one replaces the cached pk
            // id. This must happen before afterSave, because the nested reference refresh, the
            // share record and reloadBill all read the cached pk id.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if(successPkIds.size() > 0){
                List<String> pkIds = new ArrayList<>(successPkIds.size());
                successPkIds.forEach(pk -> pkIds.add(pk.toString()));
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("setPkId", pkIds);
                getPageCache().put(TARGET_PK_ID, pkIds.get(0));
            }
            afterSave(view);

            // 审批流程的场景保存后，需要将状态变为修改
            if (StringUtils.isNotBlank(auditTaskId)) {
                // After an audit-task save the child is switched to EDIT the same way edit() does
                // it. All three status fields are set and the parameter is re-cached so later
                // requests see the new status.
                NoCodeBillShowParameter noCodeBillShowParameter = (NoCodeBillShowParameter)view.getFormShowParameter();
                noCodeBillShowParameter.setStatus(OperationStatus.EDIT);
                noCodeBillShowParameter.setBillStatus(BillOperationStatus.EDIT);
                noCodeBillShowParameter.setNocodeBillStatus(OperationStatus.EDIT);
                view.cacheFormShowParameter();


                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                // The pending setFormStatus action is removed before setStatus so only the EDIT
                // status queued here reaches the client.
                clientViewProxy.removeAction("setFormStatus");
                getView().setStatus(OperationStatus.EDIT);

                // 重新加载单据
                reloadBill(view, formid);
                view.setStatus(OperationStatus.EDIT);
                getView().sendFormAction(view);
            }
        } else {
            // On failure the child's actions, including its validation messages, are still
            // forwarded so the user sees why the save failed.
            getView().sendFormAction(view);
        }
    }

    /**
     * Returns true when the share id has no config, for any status except EDIT, and when editType
     * is not hasEndDate. Otherwise it reads the record's creation time by the cached pk id and
     * compares it with editTimeLimit, given in milliseconds.
     */
    private boolean canEdit(String status, String formid) {
        Map<String, Object> shareConfig = NoCodePermHelper.getShareConfig(getShareId());
        if(shareConfig == null) {
            return true;
        }
        if("EDIT".equals(status)){
            if("hasEndDate".equals(shareConfig.get("editType"))){
                // 只有可编辑的才有有效期判断
                Object id = getPkId();
                QFilter filter = new QFilter("id", "=", id);
                // 对应表结构中的 创建时间
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(formid, "nocodecreatedatefield", filter.toArray());
                Timestamp createDateStamp = (Timestamp) dynamicObject.get("nocodecreatedatefield");
                //记录创建时间
                long createDate = createDateStamp.getTime();
                long currentTimeMillis = System.currentTimeMillis();
                // 可修改时长（ms），从创建开始算
                long editTimeLimitStr = Long.parseLong(shareConfig.get("editTimeLimit").toString());
                // Example: creation at T, a limit of 86400000 and a current time of T + 90000000
                // gives T + 86400000 < now, so editing is refused. Exactly at the limit it is
                // still allowed.
                if ((createDate + editTimeLimitStr) < currentTimeMillis) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a message when the child's runtime metadata changed after it was opened, otherwise
     * null. Callers show the message and stop.
     */
    private String preCheck(IFormView view) {
        if(view == null) {
            return null;
        }
        if (view.getFormShowParameter().isRuntimeMetaChanged()) {
            return String.format(ResManager.loadKDString("抱歉，您当前编辑【%1$s】的版本已经发生了变更，请重新打开页面。", "FormServiceImpl_22", "bos-mservice-form"), view.getFormShowParameter().getFormName());
        }
        return null;
    }

    /**
     * Deferred action run after a successful save. Currently only used to write the share input
     * record.
     */
    public interface CallBackAfterSave {
        void exec();
    }

    /**
     * Null until saveData meets a share-link ADDNEW save. Non-null afterwards for the rest of this
     * plugin instance.
     */
    CallBackAfterSave addShareInputRecord;

    /**
     * The lambda reads pk id and share id when it runs, not when it is built. It must run after
     * saveData cached the new pk id. The stored fields must match what getRecord counts: an ip or
     * phone value and the share id prefix.
     */
    private CallBackAfterSave newShareInputRecord() {
        return () -> {
            Object pkId = getPkId();
            String ip = RequestContext.get().getLoginIP();
            String shareId = getShareId();
            boolean phoneInput = NoCodePermHelper.phoneInput(shareId);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_nocode_share_record");
            LOG.warn("ip={},shareid={},recordid={}.", ip, shareId, pkId);
            if (phoneInput) {
                long userId = RequestContext.get().getCurrUserId();
                String phone = NoCodeCacheService.getInstance().get(String.valueOf(userId));
                // In phone-input mode the "ip" column holds the phone cached under the user id in
                // NoCodeCacheService; getRecord filters on the same value.
                record.set("ip", phone);
            } else {
                record.set("ip", ip);
            }
            // Only the part before the first underscore is stored. For example "s1_x" becomes
            // "s1", the same key getRecord filters on.
            record.set("shareid", shareId.split("_")[0]);
            record.set("recordid", pkId);
            SaveServiceHelper.save(new DynamicObject[]{record});
        };
    }

    /**
     * Nested containers also notify their opener according to nestedType. The share-record
     * callback then runs in every case, nested or not.
     */
    private void afterSave(IFormView view) {
        boolean nested = Boolean.parseBoolean(this.getPageCache().get("nested"));
        if (nested) {
            if(isMobile()){
                getView().sendFormAction(view);
            }

            // nestedType is only cached when beforeBindData saw nested true, which is the only
            // case that reaches this switch.
            String type = this.getPageCache().get("nestedType");
            switch (type) {
                case "showInfo":
                    // showInfo: refresh the parent, forward its actions, then ask the client to
                    // close this container page.
                    getView().getParentView().updateView();
                    getView().sendFormAction(getView().getParentView());
                    IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                    proxy.addAction("closeWindow", Maps.of("pageId", getView().getPageId()));
                    break;
                case "addRef":
                case "editF7":
                    // saveCallbackProps is a comma-separated list of property names to send back.
                    // Example: "a,b" yields {pkId, a, b}, "a" yields {pkId, a}, and an empty
                    // string yields only {pkId}.
                    String props = this.getPageCache().get("saveCallbackProps");
                    String key = this.getPageCache().get("controlKey");
                    Map<String, Object> ret = new HashMap<>();
                    // 查询出保存的对象
                    String pkId = this.getPageCache().get(TARGET_PK_ID);
                    String formId = this.getPageCache().get(TARGET_FORM_ID);
                    // Reloads the record just saved, using the pk id cached by saveData, and
                    // converts all its properties to a map keyed by property name.
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, formId);
                    Set<String> select = dy.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
                    Map<String, Object> map = PropertyHandleUtil.toMap(pkId, formId, "$", dy, select, true);
                    ret.put("pkId", pkId);
                    if(!props.isEmpty()) {
                        if(props.contains(",")) {
                            for (String prop : props.split(",")) {
                                ret.put(prop, map.get(prop));
                            }
                        }else{
                            ret.put(props, map.get(props));
                        }
                    }

                    IFormView parentView = getView().getParentView();
                    IClientViewProxy proxy1 = parentView.getService(IClientViewProxy.class);
                    // Calls refreshRefList on the parent's control named by controlKey with a
                    // one-element list holding the map, then the container closes itself.
                    proxy1.addAction("InvokeControlMethod", Maps.of("key", key, "methodname", "refreshRefList", "args", Collections.singletonList(ret)));

                    IClientViewProxy proxy2 = getView().getService(IClientViewProxy.class);

                    proxy2.addAction("closeWindow", Maps.of("pageId", getView().getPageId()));
                    getView().sendFormAction(parentView);
                    break;
                case "wfAddRef":
                    // saveCallbackProps 中存放的是流程页面的 pageId
                    String wfPageId = this.getPageCache().get("saveCallbackProps");
                    key = this.getPageCache().get("controlKey");
                    IFormView wfView = SessionManager.getCurrent().getView(wfPageId);
                    String formid = this.getPageCache().get("targetFormId");
                    proxy = wfView.getService(IClientViewProxy.class);
                    // Unlike addRef, the workflow page's control receives the target form id as
                    // its argument, not a property map.
                    proxy.addAction("InvokeControlMethod", Maps.of("key", key, "methodname", "refreshRefList", "args", formid));

                    proxy2 = getView().getService(IClientViewProxy.class);
                    proxy2.addAction("closeWindow", Maps.of("pageId", getView().getPageId()));
                    getView().sendFormAction(wfView);

                    break;
                default:
                    break;
            }
        }
        if (addShareInputRecord != null) {
            addShareInputRecord.exec();
        }
    }

    /**
     * 当前用户是否在任务录入人名单（userTaskCurrentUserId）中
     *
     * @return
     */
    private boolean isCurrentInputUser() {
        // 录入人
        String userTaskCurrentUserId = getUserTaskCurrentUserId();
        // True only when the raw userTaskCurrentUserId text contains the current user id as a
        // substring and a live input task exists for that user on the activity.
        return StringUtils.isNotBlank(userTaskCurrentUserId)
                && userTaskCurrentUserId.indexOf(RequestContext.get().getUserId()) != -1
                && hasInputTaskOnActivity();
    }

    /**
     * 当前用户在流程节点上是否存在待处理的录入任务
     *
     * @return
     */
    private boolean hasInputTaskOnActivity() {
        // The process instance id must be numeric before it is parsed. The task id returned is
        // turned into text, and blank, "0" or "null" all count as no task.
        String procInstId = getProcInstId();
        String userTaskActivityId = getUserTaskActivityId();
        if (StringUtils.isBlank(procInstId) || !StringUtils.isNumeric(procInstId)
                || StringUtils.isBlank(userTaskActivityId)) {
            return false;
        }
        String taskId = NoCodeWorkflowServiceHelper.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(
                Long.parseLong(procInstId), userTaskActivityId, RequestContext.get().getCurrUserId()) + "";
        return StringUtils.isNotBlank(taskId) && !"0".equals(taskId) && !"null".equalsIgnoreCase(taskId);
    }

    /**
     * Only the input right is checked here; neither lock nor share limits apply. The saveandnew
     * key is fixed, its presence is verified on the entity, and the result is not inspected before
     * forwarding the child's actions.
     */
    private void saveAndNewData() {
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = getTargetView();
        if (null == view) {
            return;
        }
        String sError = preCheck(view);
        if (StringUtils.isNotBlank(sError)) {
            getView().showErrorNotification(sError);
            return;
        }
        String formid = this.getPageCache().get("targetFormId");
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if (!check){
            getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
            return;
        }

        String entityTypeId = FormMetadataCache.getFormConfig(targetFormId).getEntityTypeId();

        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityTypeId, OPT_SAVEANDNEW);
        if (operate == null) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置保存并新建操作。", "NoCodeBillContainerPlugin_4", BOS_NOCODE_FORMPLUGIN, targetFormId));
        }

        OperateOption operateOption = getOperateOption();
        view.invokeOperation(OPT_SAVEANDNEW, operateOption);
        getView().sendFormAction(view);
    }

    /**
     * Same checks as saveAndNewData, but the fixed new operation is invoked without an
     * OperateOption, so no workflow trigger variables are passed.
     */
    private void add() {
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = getTargetView();
        if (null == view) {
            return;
        }
        String sError = preCheck(view);
        if (StringUtils.isNotBlank(sError)) {
            getView().showErrorNotification(sError);
            return;
        }
        String formid = this.getPageCache().get("targetFormId");
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if (!check){
            getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
            return;
        }

        String entityTypeId = FormMetadataCache.getFormConfig(targetFormId).getEntityTypeId();

        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityTypeId, OPT_NEW);
        if (operate == null) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置新建操作。", "NoCodeBillContainerPlugin_5", BOS_NOCODE_FORMPLUGIN, targetFormId));
        }

        view.invokeOperation(OPT_NEW);
        getView().sendFormAction(view);
    }

    //保存并复制
    private void saveAndCopy() {
        String targetFormId = this.getPageCache().get(TARGET_FORM_ID);
        IFormView view = getTargetView();
        if (null == view) {
            return;
        }
        String sError = preCheck(view);
        if (StringUtils.isNotBlank(sError)) {
            getView().showErrorNotification(sError);
            return;
        }
        String formid = this.getPageCache().get("targetFormId");
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if (!check){
            getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
            return;
        }
        String entityTypeId = FormMetadataCache.getFormConfig(targetFormId).getEntityTypeId();

        //执行保存操作
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityTypeId);
        String save = operations.getSave();
        if (StringUtils.isBlank(save)) {
            throw new KDException(ResManager.loadKDString("%s 业务对象未配置保存操作。", "NoCodeBillContainerPlugin_2", BOS_NOCODE_FORMPLUGIN, targetFormId));
        }
        OperateOption operateOption = getOperateOption();
        OperationResult operationResult = view.invokeOperation(save, operateOption);
        if (operationResult.isSuccess()) {
            view.invokeOperation(OPERATE_KEY_COPY);
        }
        getView().sendFormAction(view);
    }


    //复制
    private void copy() {
        IFormView view = getTargetView();
        if (null == view) {
            return;
        }
        String sError = preCheck(view);
        if (StringUtils.isNotBlank(sError)) {
            getView().showErrorNotification(sError);
            return;
        }
        String formid = this.getPageCache().get("targetFormId");
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        if (!check){
            getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
            return;
        }

        OperationStatus targetOperationStatus = getTargetOperationStatus();
        //如果为查看状态则切换为新增再复制
        if(targetOperationStatus == OperationStatus.VIEW) {

            NoCodeBillShowParameter noCodeBillShowParameter = (NoCodeBillShowParameter) view.getFormShowParameter();

            noCodeBillShowParameter.setNocodeBillStatus(OperationStatus.ADDNEW);

            view.cacheFormShowParameter();
        }

        String entityTypeId = FormMetadataCache.getFormConfig(formid).getEntityTypeId();

        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityTypeId, OPERATE_KEY_COPY);
        if (operate == null) {
            throw new KDException(ResManager.loadKDString("表单需要重新发布。", "NoCodeBillContainerPlugin_9", BOS_NOCODE_FORMPLUGIN));
        }

        // 忽略规则
        view.getFormShowParameter().setCustomParam("ignoreRules", "true");

        view.invokeOperation(OPERATE_KEY_COPY);
        getView().sendFormAction(view);
    }


    /**
     * Needs both the delete function right and row-level delete right on the cached pk. A
     * workflow-locked record is refused and the container goes to VIEW. After success the
     * container closes and workflow info for the form and pk is deleted.
     */
    private void del() {
        IFormView view = getTargetView();
        if (null == view) {
            return;
        }
        String sError = preCheck(view);
        if (StringUtils.isNotBlank(sError)) {
            getView().showErrorNotification(sError);
            return;
        }
        String formid = this.getPageCache().get("targetFormId");
        boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.delete, formid) &&
                NoCodePermHelper.checkDataDelPermInNoCode(formid, getPkId());
        if (!check){
            getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
            return;
        }
        // 单据状态
        WfConsts.WfLockStatusEnum wfLockStatus = getWfLockStatus();
        if (wfLockStatus == WfConsts.WfLockStatusEnum.LOCKED) {
            getView().showErrorNotification(ResManager.loadKDString("流程锁定中，不可删除。", "NoCodeBillContainerPlugin_10", BOS_NOCODE_FORMPLUGIN));
            getView().setStatus(OperationStatus.VIEW);
            return;
        }
        OperationResult operationResult = view.invokeOperation(OPERATE_KEY_DELETE);
        // The child's actions are forwarded before the success check so delete errors still reach
        // the user.
        getView().sendFormAction(view);
        if (operationResult.isSuccess()) {
            Map<String, Object> arg = new HashMap<>(1);
            arg.put("pageId", getView().getPageId());
            IClientViewProxy iClientViewProxy = getView().getService(IClientViewProxy.class);
            iClientViewProxy.addAction("closeWindow", arg);

            NoCodeWfService noCodeWfService = (NoCodeWfService) ServiceFactory.getService("NoCodeWfService");
            noCodeWfService.deleteWfInfoByEntityNumberAndBusinessKey(formid, String.valueOf(getPkId()));
        }

    }

    /**
     * 编辑按钮事件
     */
    private void edit() {
        IFormView view = getTargetView();
        if (null == view) {
            return;
        }
        String sError = preCheck(view);
        if (StringUtils.isNotBlank(sError)) {
            getView().showErrorNotification(sError);
            return;
        }
        String formid = this.getPageCache().get("targetFormId");
        if(!canEdit("EDIT", formid)) {
            getView().showErrorNotification("无法编辑，已超出记录可修改时间。");
            return;
        }
        boolean isCurrentInputUser = isCurrentInputUser();
        boolean check = isCurrentInputUser || NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid) && NoCodePermHelper.checkDataEditPermInNoCode(formid, getPkId());
        if (!check) {
            String pass = this.getPageCache().get(PASS_EDIT_PERM);
            check = "true".equals(pass);
        }
        if (!check) {
            getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
            return;
        }
        WfConsts.WfLockStatusEnum wfLockStatus = getWfLockStatus();
        // 容器状态
        getContainerOperationStatus();
        // A locked record cannot enter edit; the container is also set to VIEW so the toolbar
        // stays in view mode.
        if (wfLockStatus == WfConsts.WfLockStatusEnum.LOCKED) {
            getView().showErrorNotification(getWfLockMessage());
            getView().setStatus(OperationStatus.VIEW);
            return;
        }
        NoCodeBillShowParameter noCodeBillShowParameter = (NoCodeBillShowParameter) view.getFormShowParameter();
        noCodeBillShowParameter.setStatus(OperationStatus.EDIT);
        noCodeBillShowParameter.setBillStatus(BillOperationStatus.EDIT);
        noCodeBillShowParameter.setNocodeBillStatus(OperationStatus.EDIT);
        view.cacheFormShowParameter();


        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.removeAction("setFormStatus");
        getView().setStatus(OperationStatus.EDIT);

        // 重新加载单据
        reloadBill(view, formid);
        view.setStatus(OperationStatus.EDIT);
        getView().sendFormAction(view);
    }

    /**
     * Reloads the child record by the cached pk id between beginInit and endInit, raising
     * afterLoadData for the child's plugins inside that bracket. It then refreshes the nested
     * buttons on the child's parent and sends setControlState with "1" for fields the user has no
     * view right on.
     */
    private void reloadBill(IFormView view, String formid) {
        IBillModel billModel = (IBillModel) view.getModel();
        billModel.beginInit();
        Object pkId = getPkId();
        billModel.setPKValue(pkId);
        billModel.load(pkId);
        BillViewPluginProxy billViewPluginProxy = (BillViewPluginProxy) view.getService(FormViewPluginProxy.class);
        billViewPluginProxy.fireAfterLoadData(new EventObject(view));
        billModel.endInit();
        setButtonStatus(OperationStatus.EDIT.toString(), view.getParentView());

        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formid);
        if (!hides.isEmpty()) {
            List<Map<String, String>> args = hides.stream().map(f -> Maps.of("k", f, "v", "1")).collect(Collectors.toList());
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.addAction("setControlState", args);
        }
        view.updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        long startTime = System.currentTimeMillis();
        String targetFormId = getTargetFormId();
        if (StringUtils.isBlank(targetFormId)) {
            throw new KDBizException("need targetFormId param");
        }
        // Cached first because getAppIdFromCache and later handlers read the form id from the page
        // cache, not from the parameters.
        this.getPageCache().put(TARGET_FORM_ID, targetFormId);

        String appId = FormMetaUtil.getAppIdByFormId(targetFormId);
        if(StringUtils.isBlank(appId)) {
            throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeBillContainerPlugin_11", BOS_NOCODE_FORMPLUGIN));
        }
        // 缓存 ID
        String sErrorPkId = checkAndCachePkId(targetFormId);
        if (StringUtils.isNotBlank(sErrorPkId)) {
            getView().showErrorNotification(sErrorPkId);
            return;
        }
        this.getPageCache().put(APPID, appId);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        //取lockinfo
        WfConsts.WfLockStatusEnum wfLockStatus = getWfLockStatus();
        // 缓存表单的流程锁定状态
        getView().getPageCache().put("wflock", wfLockStatus.getCode());

        String auditTaskId = getAuditTaskId();
        // wf容器状态
        OperationStatus operationStatus = getContainerOperationStatus();
        // Example of status derivation: a "view" parameter gives VIEW. No pk gives ADDNEW. A pk
        // gives EDIT, which turns into VIEW with a tip when locked and opened without a user or
        // audit task.
        if(wfLockStatus == WfConsts.WfLockStatusEnum.LOCKED
                && operationStatus == OperationStatus.EDIT) {
            if(!isUserTask() && StringUtils.isBlank(auditTaskId)) {
                operationStatus = OperationStatus.VIEW;
                getView().showTipNotification(getWfLockMessage());
            }
        }
        // An audit task whose node defines editable content, meaning a non-blank value other than
        // "{}", forces EDIT. This lookup also fills the audit-content cache that isAuditView reads
        // later.
        if (StringUtils.isNotBlank(auditTaskId)) {
            String procInstId = getProcInstId();
            String auditContent = getAuditContent(procInstId, auditTaskId);
            // 审批节点配置了可修改内容时设为可修改
            if(StringUtils.isNotBlank(auditContent) && !"{}".equalsIgnoreCase(auditContent)) {
                operationStatus = OperationStatus.EDIT;
            }
        }

        String userTaskCurrentUserId = getUserTaskCurrentUserId();
        // 录入用户名单中是否为当前用户。不是，需要强制变为查看状态
        boolean isCurrentInputUser = isCurrentInputUser();
        long uid = RequestContext.get().getCurrUserId();
        // If an input-user list was given but the current user is not a live input user on it, the
        // page is forced to VIEW, overriding the audit EDIT above.
        if(StringUtils.isNotBlank(userTaskCurrentUserId) && !isCurrentInputUser){
            LOG.debug(String.format("录入人：%s 当前用户：%s", userTaskCurrentUserId, uid));
            operationStatus = OperationStatus.VIEW;
        }
        // The queued setFormStatus action is removed before setStatus so only the status decided
        // here is sent.
        clientViewProxy.removeAction("setFormStatus");
        getView().setStatus(operationStatus);

        long startTimePerm = System.currentTimeMillis();
        String pass = this.getPageCache().get(PASS_VIEW_PERM);
        boolean isFormTemplate = isFormTemplate(targetFormId);
        // The checks are tried in order and stop at the first success: template form, share view
        // flag, current input user, then the full status-based check in checkPermAfterBindData.
        boolean isCheckFuncPerm = isFormTemplate
                || "true".equals(pass)
                || isCurrentInputUser
                || checkPermAfterBindData(operationStatus);
        long endTimePerm = System.currentTimeMillis();
        if(!isCheckFuncPerm) {
            getView().showErrorNotification(ResManager.loadKDString("权限不足。", "NoCodeBillContainerPlugin_7", BOS_NOCODE_FORMPLUGIN));
            return;
        }

        // In VIEW the operation panel with the standard buttons is hidden entirely.
        if (operationStatus == OperationStatus.VIEW) {
            // 查看状态下，隐藏下方按钮
            getView().setVisible(false, OPERATE_PANEL);
        }

        Object pkId = getPkId();

        // 展示单据界面
        showBillForm(targetFormId, pkId, operationStatus, appId);
        long endTime = System.currentTimeMillis();
        LOG.debug(String.format("nocode: afterBindData time- start2Perm:%s perm:%s perm2End:%s",
                startTimePerm - startTime, endTimePerm - startTimePerm, endTime - endTimePerm));
    }

    /**
     * True when the template config table holds a row for this form id with type "0".
     */
    private boolean isFormTemplate(String formId) {
        QFilter filter1 = new QFilter("formid", "=", formId);
        QFilter filter2 = new QFilter("type", "=", "0");
        return QueryServiceHelper.exists("bos_nocode_templateconfig",
                new QFilter[]{filter1,filter2});
    }

    /**
     * Both flags are only ever set to "true" or left unset, and readers compare against "true".
     */
    private static final String PASS_EDIT_PERM = "passEditPermCheck";
    private static final String PASS_VIEW_PERM = "passViewPermCheck";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String shareId = getShareId();
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        String status = (String) containerShowParameter.getCustomParam(STATUS);
        isShareInput(shareId, containerShowParameter, status);
        getView().getPageCache().put("noCodeShareId", shareId);
        // The cast needs nested to be a Boolean when present; a missing value defaults to false.
        boolean nested = (Boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("nested", false);
        getView().getPageCache().put("nested", String.valueOf(nested));
        if (nested) {
            String nestedType = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("nestedType", "");
            getView().getPageCache().put("nestedType", nestedType);
        }
        String saveCallbackProps = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("saveCallbackProps", "");
        getView().getPageCache().put("saveCallbackProps", saveCallbackProps);
        String controlKey = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("controlKey", "");
        getView().getPageCache().put("controlKey", controlKey);
        Map<String, Object> shareConfig = NoCodePermHelper.getShareConfig(shareId);
        // Any viewEdit text containing "view" or "edit" sets the matching bypass flag. A separate
        // view entry containing "view" also sets the view flag.
        if(shareConfig != null && shareConfig.containsKey("viewEdit")) {
            String viewEdit = shareConfig.get("viewEdit").toString();
            boolean Edit = viewEdit.contains("edit");
            boolean View = viewEdit.contains("view");
            if (View) {
                getPageCache().put("passViewPermCheck", "true");
            }
            if (Edit) {
                getPageCache().put("passEditPermCheck", "true");
            }
        }
        if(shareConfig != null && shareConfig.containsKey("view")) {
            if (shareConfig.get("view").toString().contains("view")) {
                getPageCache().put("passViewPermCheck", "true");
            }
        }
        IFormView view = getView();
        setButtonStatus(status, view);
    }

    /**
     * Applies only to ADDNEW, compared case-insensitively, on a share link. User-defined mode
     * always grants edit and switches to VIEW once the limit is reached. Example: a limit of 2
     * with 2 records gives VIEW. INPUT_ONCE switches to VIEW after any stored record.
     */
    private void isShareInput(String shareId, FormShowParameter containerShowParameter, String status) {
        // 分享录入：处理权限放行和填写次数限制
        if("ADDNEW".equalsIgnoreCase(status)
                && NoCodePermHelper.isShare(null, null, shareId)){
            ShareInputMode mode = NoCodePermHelper.getAddShareMode(shareId);
            if(mode == ShareInputMode.INPUT_USER_DEFINE) {
                int r = getRecord(shareId);
                int userDefine = NoCodePermHelper.getUserDefineInput(shareId);
                getPageCache().put("passEditPermCheck","true");
                if (r >= userDefine) {
                    getPageCache().put("passViewPermCheck","true");
                    containerShowParameter.getCustomParams().put(STATUS, "VIEW");
                }
            } else if(mode == ShareInputMode.INPUT_ONCE) {
                int r = getRecord(shareId);
                if(r != 0) {
                    getPageCache().put("passViewPermCheck","true");
                    containerShowParameter.getCustomParams().put(STATUS, "VIEW");
                }
            }
        }
    }

    /**
     * Counts share records with the same ip, or the same cached phone in phone-input mode, and the
     * same share id prefix. A null result counts as zero.
     */
    private int getRecord(String shareId) {
        boolean isPhone = NoCodePermHelper.phoneInput(shareId);
        QFilter f1, f2;
        if (isPhone) {
            long userId = RequestContext.get().getCurrUserId();
            String phone = NoCodeCacheService.getInstance().get(String.valueOf(userId));
            f1 = new QFilter("ip", "=", phone);
        } else {
            String ip = RequestContext.get().getLoginIP();
            f1 = new QFilter("ip", "=", ip);
        }
        f2 = new QFilter("shareid", "=", shareId.split("_")[0]);
        DynamicObject[] records = BusinessDataServiceHelper.load("bos_nocode_share_record", "ip", new QFilter[]{f1, f2});
        if(records != null){
            return records.length;
        }
        return 0;
    }

    // 嵌套打开时，根据状态设置编辑、保存、提交按钮的显示
    private void setButtonStatus(String operationStatus, IFormView view) {
        boolean nested = Boolean.parseBoolean(getView().getPageCache().get("nested"));
        if(nested) {
            HashSet<String> hides = new HashSet<>();
            HashSet<String> all = Sets.newHashSet(BTN_EDIT, BTN_SAVE, BTN_SUBMIT);
            String formid = getTargetFormId();
            FormShowParameter containerShowParameter = getView().getFormShowParameter();
            // The pk is chosen the same way as in checkAndCachePkId: the task business key when
            // present, otherwise the pkId parameter.
            String userTaskBusinessKey = getUserTaskBusinessKey();
            String sPkId;
            if (StringUtils.isNotBlank(userTaskBusinessKey)) {
                sPkId = userTaskBusinessKey;
            } else{
                sPkId = (String) containerShowParameter.getCustomParam(TARGET_PK_ID);
            }
            switch (operationStatus) {
                case "EDIT":
                    hides.add(BTN_EDIT);
                    hides.add(BTN_SUBMIT);
                    break;
                case "VIEW":
                    hides.add(BTN_SAVE);
                    hides.add(BTN_SUBMIT);
                    // Views opened through a share never offer the edit button, and views without
                    // function plus row-level edit rights hide it as well.
                    boolean share = (Boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("share", false);
                    if(share) {
                        hides.add(BTN_EDIT);
                    }
                    // 没有编辑权限时隐藏编辑按钮
                    boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid) && NoCodePermHelper.checkDataEditPermInNoCode(formid, sPkId);
                    if(!check) {
                        hides.add(BTN_EDIT);
                    }
                    break;
                case "ADDNEW":
                    hides.add(BTN_EDIT);
                    hides.add(BTN_SAVE);
                    break;
                default:
                    break;
            }
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);

            // A single setControlState action carries "4" for each hidden key and "1" for the rest
            // of edit, save and submit. Example: EDIT sends edit and submit with "4" and save with
            // "1".
            List<Map<String, String>> args = hides.stream().map(s -> Maps.of("k", s, "v", "4")).collect(Collectors.toList());
            all.removeAll(hides);
            all.stream().map(s -> Maps.of("k", s, "v", "1")).forEach(args::add);
            clientViewProxy.addAction("setControlState", args);
        }
    }

    /**
     * 在内容容器中打开单据
     */
    private void showBillForm(String targetFormId, Object pkId, OperationStatus operationStatus, String appId) {
        try {
            NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
            // 设置编码
            parameter.setFormId(targetFormId);

            // 设置单据状态
            parameter.setStatus(operationStatus);
            // 设置单据数据对应的内码，为空为新增状态
            parameter.setPkId(pkId);

            parameter.setNocodeBillStatus(operationStatus);

            // 设置单据的应用标识
            parameter.setAppId(appId);

            parameter.setCustomParam("checkRightAppId", appId);
            // 在容器中打开
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(CONTENT_PANEL);
            // A copy request marks the child with iscopy, and getContainerOperationStatus has
            // already turned it into ADDNEW.
            if (STATUS_COPY.equalsIgnoreCase(getCustomParamStatus())) {
                parameter.getCustomParams().put("iscopy", true);
            }
            boolean nested = (Boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("nested", false);
            parameter.setCustomParam("nested", nested);

            boolean skip = (Boolean) getView().getFormShowParameter().getCustomParams().getOrDefault("skip", false);
            parameter.setCustomParam("skip", skip);
            // The close callback id must match the "close" check in closedCallBack, which closes
            // this container with the child.
            CloseCallBack closeCallBack = new CloseCallBack(this, "close");
            parameter.setCloseCallBack(closeCallBack);
            String pageId = parameter.getPageId();
            this.getPageCache().put(TARGET_FORM_PAGE_ID, pageId);
            getView().showForm(parameter);
        } catch (KDException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 检查 pkid 合法性，并缓存到 pageCache
     *
     * @param targetFormId
     * @return
     */
    private String checkAndCachePkId(String targetFormId) {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        String userTaskBusinessKey = getUserTaskBusinessKey();
        String sPkId;
        if (StringUtils.isNotBlank(userTaskBusinessKey)) {
            sPkId = userTaskBusinessKey;
        } else{
            sPkId = (String) containerShowParameter.getCustomParam(TARGET_PK_ID);
        }
        if (StringUtils.isBlank(sPkId)) {
            return null;
        }
        if (!StringUtils.isNumeric(sPkId)) {
            return ResManager.loadKDString("数据不存在。", "NoCodeBillContainerPlugin_12", BOS_NOCODE_FORMPLUGIN);
        }
        // 数据存在性校验
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
        if(!QueryServiceHelper.exists(formNumber, Long.parseLong(sPkId))) {
            return ResManager.loadKDString("数据不存在。", "NoCodeBillContainerPlugin_12", BOS_NOCODE_FORMPLUGIN);
        }

        getPageCache().put(TARGET_PK_ID, sPkId);
        return null;
    }

    /**
     * 获取单据FormId
     *
     * @return
     */
    protected String getTargetFormId() {
        String userTaskActivityId = getUserTaskActivityId();
        String formId;
        if (StringUtils.isNotBlank(userTaskActivityId)) {
            formId = getFormIdFromUserTaskActivity(userTaskActivityId);
        } else {
            FormShowParameter containerShowParameter = getView().getFormShowParameter();
            formId = (String) containerShowParameter.getCustomParam(TARGET_FORM_ID);
        }
        return formId;
    }

    /**
     * 根据流程节点定义节点的 id，获取表单id
     *
     * @param userTaskActivityId
     * @return
     */
    protected String getFormIdFromUserTaskActivity(String userTaskActivityId) {
        // Returns null when no user-input node in the process has this activity id.
        NoCodeWfNodeUserInput userTaskActivityNode = getUserTaskActivityNode(userTaskActivityId);
        if (userTaskActivityNode == null) {
            return null;
        }
        return userTaskActivityNode.getFormId();
    }

    /**
     * 根据流程节点定义节点id, 获取其相应的节点定义对象
     *
     * @param userTaskActivityId
     * @return
     */
    protected NoCodeWfNodeUserInput getUserTaskActivityNode(String userTaskActivityId) {
        String noCodeWfNodeUserInputStr = getPageCache().get("NoCodeWfNodeUserInput");
        if (StringUtils.isNotBlank(noCodeWfNodeUserInputStr)) {
            return SerializationUtils.fromJsonString(noCodeWfNodeUserInputStr, NoCodeWfNodeUserInput.class);
        }
        String procInstId = getProcInstId();
        if (StringUtils.isBlank(procInstId)) {
            throw new KDBizException("need procInstId param");
        }

        // procInstId must be numeric here; unlike hasInputTaskOnActivity this path does not check
        // it first.
        long lProcInstId = Long.parseLong(procInstId);
        ProcessModel procModel = new ProcessModel();
        ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lProcInstId);

        if (procDefInfo == null) {
            throw new KDBizException("流程已经被删除，无法录入。");
        }
        String entityId = procDefInfo.getEntityId();
        procModel.setEntityId(entityId);
        String appIdByFormId = FormMetaUtil.getAppIdByFormId(entityId);
        procModel.setAppId(appIdByFormId);
        procModel.setData(procDefInfo.getData());
        if (StringUtils.isBlank(procModel.getData())) {
            throw new KDBizException(ResManager.loadKDString("获取流程定义模型失败：", "NoCodeBillContainerPlugin_13", BOS_NOCODE_FORMPLUGIN) + procDefInfo.getId());
        }

        Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);

        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);

        // Activity ids are compared case-insensitively, and only user-input nodes are searched.
        NoCodeWfNodeUserInput node = noCodeWfMetaData.getNodes().stream()
                .filter(NoCodeWfNodeUserInput.class::isInstance)
                .map(NoCodeWfNodeUserInput.class::cast)
                .filter(u -> u.getId().equalsIgnoreCase(userTaskActivityId))
                .findFirst()
                .orElse(null);

        // 处理缓存节点对象
        getPageCache().put("NoCodeWfNodeUserInput", SerializationUtils.toJsonString(node));

        // 处理节点内容对象的缓存
        if (node != null) {
            getPageCache().put("NoCodeWfNodeUserInputContent", SerializationUtils.toJsonString(node.getInputContent()));
        }

        return node;
    }

    /**
     * 获取流程实例Id
     *
     * @return
     */
    protected String getProcInstId() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam("procInstId");
    }

    /**
     * 用户任务处理人
     *
     * @return
     */
    protected String getUserTaskCurrentUserId() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam("userTaskCurrentUserId");
    }

    /**
     * 获取单据填报任务Id
     *
     * @return
     */
    protected String getInputTaskId() {
        String procInstId = getProcInstId();
        String userTaskActivityId = getUserTaskActivityId(); // 流程节点id
        String userTaskBusinessKey = getUserTaskBusinessKey(); // 单据主键id
        if (StringUtils.isEmpty(procInstId)
            || StringUtils.isEmpty(userTaskBusinessKey)
                || StringUtils.isEmpty(userTaskActivityId)) {
            return "";
        }

        return NoCodeWorkflowServiceHelper.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(
                Long.parseLong(procInstId), userTaskActivityId, RequestContext.get().getCurrUserId()) + "";
    }

    /**
     * 获取审批流程需要的taskId
     * @return
     */
    protected String getAuditTaskId() {
        // Set only when the page was opened for an audit task, so a blank value means no audit
        // context.
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam("taskId");
    }

    /**
     * 获取流程Process节点id（如：usertask1）
     *
     * @return
     */
    protected String getUserTaskActivityId() {
        // The client may send the literal "undefined", which is treated as absent, the same as
        // null.
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        String userTaskActivityId = (String) containerShowParameter.getCustomParam("userTaskActivityId");
        if ("undefined".equalsIgnoreCase(userTaskActivityId)) {
            return null;
        }
        return userTaskActivityId;
    }

    /**
     * 是否是用户任务
     *
     * @return
     */
    private boolean isUserTask() {
        // True whenever an activity id was passed. Whether a live task exists is not checked here.
        String userTaskActivityId = getUserTaskActivityId();
        return StringUtils.isNotBlank(userTaskActivityId);
    }

    /**
     * 获取用户任务绑定的对象本身的pkid，任务表中这个字段叫businesskey
     *
     * @return
     */
    protected String getUserTaskBusinessKey() {
        // "undefined" from the client counts as no business key, so the pkId parameter is used
        // instead.
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        String userTaskBusinessKey = (String) containerShowParameter.getCustomParam("userTaskBusinessKey");
        if ("undefined".equalsIgnoreCase(userTaskBusinessKey)) {
            return null;
        }
        return userTaskBusinessKey;
    }

    /**
     * 获取单据的id主键
     *
     * @return
     */
    protected Object getPkId() {
        // Returns null when no pk is cached, such as for a new record, otherwise the cached text
        // parsed as a Long.
        String sPkId = getPageCache().get(TARGET_PK_ID);
        if (StringUtils.isBlank(sPkId)) {
            return null;
        }
        return Long.parseLong(sPkId);
    }

    /**
     * 获取单据流程锁定状态
     *
     * @return
     */
    protected WfConsts.WfLockStatusEnum getWfLockStatus() {
        // With a null pk id this asks for the lock state of an unsaved record.
        String targetFormId = getTargetFormId();
        Object pkId = getPkId();
        return WfProcessUtils.getWfLockStatus(targetFormId, pkId);
    }

    /**
     * 获取容器的状态
     *
     * @return
     */
    protected OperationStatus getContainerOperationStatus() {
        // VIEW wins first. Otherwise no cached pk or a copy request gives ADDNEW, and anything
        // else gives EDIT. Example: Status "copy" with pk 5 gives ADDNEW; Status absent with pk 5
        // gives EDIT.
        String status = getCustomParamStatus();
        if(StringUtils.isNotBlank(status) && STATUS_VIEW.equalsIgnoreCase(status)) {
            return OperationStatus.VIEW;
        }
        if(Objects.isNull(getPkId()) || STATUS_COPY.equalsIgnoreCase(status)) {
            return OperationStatus.ADDNEW;
        } else {
            return OperationStatus.EDIT;
        }
    }

    private String getCustomParamStatus() {
        FormShowParameter containerShowParameter = getView().getFormShowParameter();
        return (String) containerShowParameter.getCustomParam(STATUS);
    }

    /**
     * 目标表单操作状态
     *
     * @return
     */
    protected OperationStatus getTargetOperationStatus() {
        // With no child open this reports VIEW, so saveData skips the EDIT-only lock and task
        // logic.
        IFormView view = getTargetView();
        if (null == view) {
            return OperationStatus.VIEW;
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        return showParameter.getStatus();

    }

    /**
     * Pages inside a process instance and apps listed as templates pass at once. Otherwise VIEW
     * needs a view share or view plus row rights, ADDNEW needs an add share or the input right,
     * and EDIT needs the share edit flag or edit plus row-level edit rights.
     */
    protected boolean checkPermAfterBindData(OperationStatus operationStatus) {
        String procInstId = getProcInstId();
        if(StringUtils.isNotBlank(procInstId)) {
            return true;
        }
        String appid = getAppIdFromCache();
        // 模板应用直接放行
        if(NoCodeTemplateUtil.queryTemplateAppIds().contains(appid)) {
            return true;
        }
        String formid = getTargetFormId();
        String shareId = getShareId();
        if (operationStatus == OperationStatus.VIEW) {
            if(NoCodePermHelper.isShare(appid, formid, shareId) && NoCodePermHelper.isViewShare(shareId)){
                return true;
            }
            return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.view, formid)
                    && NoCodePermHelper.checkDataPermInNoCode(formid, getPkId());
        } else if(operationStatus == OperationStatus.ADDNEW) {
            if(NoCodePermHelper.isShare(appid, formid, shareId) && NoCodePermHelper.isAddShare(shareId)){
                return true;
            }
            return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, formid);
        } else if(operationStatus == OperationStatus.EDIT) {
            if(NoCodePermHelper.isShare(appid, formid, shareId) && "true".equals(getPageCache().get(PASS_EDIT_PERM))){
                return true;
            }
            return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.edit, formid)
                    && NoCodePermHelper.checkDataEditPermInNoCode(formid, getPkId());
        }
        return true;
    }

    private String getShareId() {
        // Takes the value after "=" of the first parameter whose text contains noCodeShareId.
        // Example: "a=1&noCodeShareId=s1" gives "s1". A single-parameter query "noCodeShareId=s1"
        // also gives "s1"; a query without the name gives null.
        String queryString = RequestContext.get().getQueryString();
        if (queryString.contains("noCodeShareId")) {
            if(!queryString.contains("&")) {
                return queryString.split("=")[1];
            } else {
                Optional<String> first = Arrays.stream(queryString.split("&")).filter(s -> s.contains("noCodeShareId")).findFirst();
                if(first.isPresent()){
                    return first.get().split("=")[1];
                }
            }
        }
        return null;
    }

    protected long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Triggered when the child bill opened by showBillForm closes, so closing the bill also
        // closes its container.
        if ("close".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }

    }

    /**
     * 是否为移动设备的浏览器
     */
    private boolean isMobile() {
        // Decided from the request's user agent; saveData uses it to switch between the desktop
        // and mobile save feedback.
        String userAgent = RequestContext.get().getUserAgent();
        return UserAgentUtils.parseUserAgentString(userAgent).getOperatingSystem().isMobileDevice();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // 标准按钮不处理
        if(key.startsWith(STD_BTN_PREFIX)) {
            return;
        }
        // 根据key查找是否为配置的业务按钮
        String targetFormId = getTargetFormId();
        NoCodeBizButtonAp noCodeBizButtonAp = BizButtonUtil.getBizButtonDesignMeta(targetFormId, key);
        if (noCodeBizButtonAp != null) {
            // 返回并设置控件运行时对象
            NoCodeBizButton bizButton = (NoCodeBizButton)noCodeBizButtonAp.buildRuntimeControl();
            bizButton.setPkId(getPkId());
            bizButton.setOperationCaption(noCodeBizButtonAp.getName().toString());
            bizButton.setView(getView());
            // 用于 btn 向子页面发送数据与操作
            bizButton.setParentPageId(this.getPageCache().get(TARGET_FORM_PAGE_ID));
            e.setControl(bizButton);
        }
    }

    /**
     * 获取触发方式
     *
     * @return
     */
    protected String getTriggerMode() {
        // Needs an open child whose show parameter is a NoCodeBillShowParameter. EDIT maps to
        // EDITSUBMIT, ADDNEW to NEWSUBMIT, and anything else to NEWANDEDITSUBMIT.
        IFormView view = getTargetView();
        NoCodeBillShowParameter noCodeBillShowParameter = (NoCodeBillShowParameter) view.getFormShowParameter();
        switch (noCodeBillShowParameter.getNocodeBillStatus()) {
            case EDIT:
                return WfConsts.FireTypeEnum.EDITSUBMIT.getCode();
            case ADDNEW:
                return WfConsts.FireTypeEnum.NEWSUBMIT.getCode();
            default:
                return WfConsts.FireTypeEnum.NEWANDEDITSUBMIT.getCode();
        }
    }

    /**
     * Builds the option passed to save operations. The trigger process is only added when a
     * user-input node was cached by getUserTaskActivityNode.
     */
    private OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("wf_trigger_mode", getTriggerMode());
        String noCodeWfNodeUserInputStr = getPageCache().get("NoCodeWfNodeUserInput");
        if (StringUtils.isNotBlank(noCodeWfNodeUserInputStr)) {
            NoCodeWfNodeUserInput inputNode = SerializationUtils.fromJsonString(noCodeWfNodeUserInputStr, NoCodeWfNodeUserInput.class);
            option.setVariableValue("wf_trigger_modelId", inputNode.getTriggerProcess());
        }
        // 审批场景下不显示操作消息
        if (isAuditView()) {
            option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        }
        return option;
    }

    /**
     * Returns "" when the task is gone. On the first call it loads the process definition and
     * caches the input content of the audit node whose id matches the task definition key. It then
     * returns the cached value, which stays unset when no audit node matches.
     */
    private String getAuditContent(String procInstId, String taskId) {
        TaskInfo taskInfo = NoCodeWorkflowServiceHelper.findTaskById(Long.parseLong(taskId));
        if(taskInfo == null){
            return "";
        }
        String auditNodeId = taskInfo.getTaskDefinitionKey();
        String noCodeWfNodeAuditContentStr = getPageCache().get("NoCodeWfNodeAuditContent");
        if (StringUtils.isBlank(noCodeWfNodeAuditContentStr)) {
            long lProcInstId = Long.parseLong(procInstId);
            ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lProcInstId);
            ProcessModel procModel = new ProcessModel();
            String entityId = procDefInfo.getEntityId();
            procModel.setEntityId(entityId);
            String appIdByFormId = FormMetaUtil.getAppIdByFormId(entityId);
            procModel.setAppId(appIdByFormId);
            procModel.setData(procDefInfo.getData());
            if (StringUtils.isBlank(procModel.getData())) {
                throw new KDBizException(ResManager.loadKDString("获取流程定义模型失败：", "NoCodeBillContainerPlugin_13", BOS_NOCODE_FORMPLUGIN) + procDefInfo.getId());
            }
            Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);
            NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
            // 取到节点审批内容。
            NoCodeWfNodeAudit noCodeWfNodeAudit = noCodeWfMetaData.getNodes().stream()
                    .filter(NoCodeWfNodeAudit.class::isInstance)
                    .map(NoCodeWfNodeAudit.class::cast)
                    .filter(u -> u.getId().equalsIgnoreCase(auditNodeId))
                    .findFirst()
                    .orElse(null);
            if(noCodeWfNodeAudit != null) {
                getPageCache().put("NoCodeWfNodeAuditContent", SerializationUtils.toJsonString(noCodeWfNodeAudit.getInputContent()));
            }
        }
        return getPageCache().get("NoCodeWfNodeAuditContent");
    }

    private boolean isAuditView() {
        // Reads the cache filled by getAuditContent, so this is true only after afterBindData
        // found audit content for the task.
        String auditContent = getPageCache().get("NoCodeWfNodeAuditContent");
        return StringUtils.isNotBlank(auditContent);
    }
}
