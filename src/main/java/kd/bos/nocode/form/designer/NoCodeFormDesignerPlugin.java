/*
 * Runs the server side of a no-code form designer page: it loads a form's designer metadata and
 * stored rules into the designer control, answers the control's calls and property clicks, and
 * writes edited content back. afterBindData fills the page cache with the form id, entity id, app
 * id, db route, locale items and a JSON snapshot of the loaded metadata. saveData later reads that
 * snapshot as the old content, and cacheFallback rebuilds it if it is gone. Rule rows are saved
 * before the form metadata, and the id of each saved or kept rule goes into curRuleIds. Replies
 * reach the page by invoking named methods on the designer control through IClientViewProxy.
 */
package kd.bos.nocode.form.designer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigEvent;
import kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener;
import kd.bos.nocode.ext.defvalue.RuleListener;
import kd.bos.nocode.ext.form.control.NoCodeFormDesigner;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.helper.DispProp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.mservice.NoCodeRuleService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.RestApiWrap;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NcErrorUtil;
import kd.bos.nocode.utils.NcRetryUtil;
import kd.bos.nocode.utils.NoCodeTreeNode;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 无代码表单元数据设计器插件
 */
public class NoCodeFormDesignerPlugin extends AbstractFormDesignerPlugin implements
    TabSelectListener, ShortCutKeyListener, DesignerBarListener, DesignerCallListener,
    NoCodeFilterConfigListener, RuleListener {

    /**
     * Column of bos_nocode_rule that holds a rule's body. afterBindData also uses the literal
     * "expression" as the key for the expression designer metadata it sends to the client.
     */
    public static final String EXPRESSION = "expression";
    /**
     * Page-cache key for the ISV recorded on the loaded form metadata. A blank ISV is cached as an
     * empty string, not as null.
     */
    public static final String FORM_ISV = "FORM_ISV";
    /**
     * Static, so every plugin instance shares these three threads. analyseSaveResult hands the
     * operation log and the metadata log to this pool, so the save reply does not wait for them.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("NoCodeFormDesignerPlugin", 3);
    private static Log log = LogFactory.getLog(NoCodeFormDesignerPlugin.class);
    /**
     * Used both as the name of the custom show parameter and as the page-cache key for the app id.
     * afterBindData and cacheFallback fall back to a lookup by form id when the parameter is
     * blank.
     */
    private static final String BIZ_APPID = "bizappid";
    /**
     * Also the client method that customEvent uses for its replies, including the error text sent
     * when getThemeCSS gets no theme number.
     */
    private static final String GET_USER_THEME = "getUserTheme";
    /**
     * The same string as the literal "number" that analyseSaveResult writes after a save, so the
     * form number cached at initialize is replaced by the saved Key.
     */
    public static final String NUMBER = "number";
    //表单使用的db路由
    private static final String DB_ROUTE_R = "dbRoute";
    //数据类型
    private static final String COMPATIBLE_TYPE = "CompatibleType";
    //日期类型
    private static final String COMPATIBLE_TYPE_DATE = "date";
    //引用类型
    private static final String COMPATIBLE_TYPE_REFBILL = "refbill";
    //数字类型
    private static final String COMPATIBLE_TYPE_NUMBER = "number";
    //字段分类，通用内容
    private static final String CATEGORY_GENERAL_CONTENT = "CategoryGeneralContent";
    //字段分类，业务内容
    private static final String CATEGORY_BIZ_CONTENT = "CategoryBizContent";
    //前端自定义事件setListConfig
    private static final String CALL_ACTION_SETLISTCONFIG = "setListConfig";
    //前端自定义事件setListTreeConfig用于配置列表树
    private static final String CALL_ACTION_SETLISTTREECONFIG = "setListTreeConfig";
    //前端自定义事件filterItemLook
    private static final String CALL_ACTION_FILTERITEMLOOK = "filterItemLook";
    /**
     * Key under which the triggering event object is returned together with a remote service
     * result.
     */
    private static final String ARGS = "args";
    private static final String DATA = "data";
    private static final String PREVIEW = "preview";
    private static final String PC_PREVIEW = "pc_preview";
    private static final String MOBILE_PREVIEW = "mobile_preview";
    private static final String EXPORT = "export";
    private static final String PUBLISH = "publish";
    private static final String SAVE = "save";
    private static final String SAVE_AND_VISIT = "saveandvisit";
    private static final String BTN_PC = "btnpc";
    private static final String BTN_MOBILE = "btnmobile";
    private static final String BTN_PC_LIST = "btnpclist";
    private static final String BTN_MOBILE_LIST = "btnmobilelist";
    private static final String BTN_XML = "btnxml";
    private static final String BTN_USER = "btnuser";
    /**
     * The key of the designer control. getDesignerKey returns it, and saveData and
     * analyseSaveResult look the control up with it directly.
     */
    private static final String NO_CODE_FORM_DESIGNER = "nocodeformdesigner";
    private static final String DESIGNER = "designer";
    /**
     * Page-cache key that afterBindData and cacheFallback fill from the merge version of the
     * loaded metadata.
     */
    private static final String MERGE_VERSION = "mergeVersion";
    /**
     * Page-cache key that receives the form number each time the metadata is loaded by id.
     */
    private static final String CACHE_KEY_OLD_FORM_NUM = "cache_oldformnum";
    private static final String FORM_META = "formmeta";
    private static final String TABLE_NAME = "TableName";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    private static final String MULTI = "Multi";
    /**
     * Key of an item map that holds its element type name, for example NoCodeMulRefBillField.
     */
    private static final String TYPE = "_Type_";
    /**
     * fixupContent rewrites item types of the form "NoCodeMulRefBillField_<suffix>" to this plain
     * name before saving.
     */
    private static final String NOCODE_MUL_REF_BILL_FIELD = "NoCodeMulRefBillField";
    private static final String BillEntityId = "BillEntityId";
    private static final String BillEntityIdEx = "BillEntityIdEx";
    private static final String DEFAULT = "default";
    private static final String PropsDisplay = "PropsDisplay";
    public static final String CACHE_KEY_ALLMETADATA = "cache_all_metadata";
    //无代码表单-预览表单
    public static final String BOS_NOCODE_PREVIEW = "bos_nocode_preview";
    /**
     * Query parameter that carries the form id into the preview URL built by doPcPreview.
     */
    private static final String TARGET_FORM_ID = "targetFormId";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MODEL_TYPE_U = "ModelType";
    private static final String ENTITY_ID = "entityId";
    private static final String KEY_SUCCESS = "success";
    private static final String MESSAGE = "message";
    /**
     * Flag that the client sends inside the content. saveData removes it before the form is saved
     * and puts it back only on the template copy.
     */
    private static final String SAVEASTEMPLATE = "saveAsTemplate";
    /**
     * Template settings sent with the content. saveData removes them first, and setUpTemplate adds
     * the source form id to them before they go on the copy.
     */
    private static final String TEMPLATECONFIG = "templateConfig";
    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";
    private static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";
    private static final String ITEM_KEY = "itemKey";
    private static final String PROPS_DISPLAY = "PropsDisplay";
    private static final String PROPS_INPUT_FORM = "InputForm";

    /**
     * Names of the client-side methods on the designer control that receive replies from
     * click(PropertyEvent) and doCall.
     */
    private static final String CALL_ACTION_SET_REF_BILL_DATA = "setRefBillData";
    private static final String CALL_ACTION_SET_REF_PROP_DISP = "setRefPropDisp";
    private static final String CALL_ACTION_SET_INPUT_FORM = "setInputForm";
    private static final String CALL_ACTION_SET_INPUT_CONTENT = "setInputContent";
    private static final String CALL_ACTION_CAN_SWITCH_FIELD_TYPES = "canSwitchFieldTypes";
    private static final String CALL_ACTION_SET_SWITCH_FIELD_TYPES = "setSwitchFieldTypes";
    private static final String CALL_ACTION_GET_TRIGGER_PROCESS = "getTriggerProcess";
    private static final String CALL_ACTION_GET_INPUT_CONTENT = "getInputContent";
    private static final String CALL_ACTION_SET_TRIGGER_PROCESS = "setTriggerProcess";

    /**
     * Initial capacity used for most of the small maps built here.
     */
    public static final int NUMBER_OF_MAP = 10;

    //表单编号最大长度，超过长度，需要裁剪
    public static final int MAX_FORM_NUMBER_LENGTH = 25;

    /**
     * Columns of bos_nocode_rule that list the field keys a rule depends on and the field keys it
     * affects, comma-joined.
     */
    private static final String DEP_FLD_KEYS = "depfldkeys";
    private static final String AFFECT_FLD_KEYS = "affectfldkeys";
    private static final String CALL_ACTION_SETQUERY = "setQuery";
    private static final String KINGDEE = "kingdee";

    /**
     * Holds the id of each rule that saveRule stores and each id that keepRuleId keeps after a
     * failed rule save. saveData deletes the form's stored rules whose ids are missing from it.
     */
    private Set<Long> curRuleIds =new HashSet<>();

    /**
     * Key of the ErrorInfo list in a failed save result.
     */
    private static final String ERRORS = "errors";

   /**
    * Returns the live set, not a copy, so anything a caller adds changes which rules saveData
    * keeps.
    */
   public Set<Long> getCurRuleIds(){
        return curRuleIds;
    }


    @Override
    protected String getDesignerKey() {
        // The control key that every client reply in this class addresses.
        return NO_CODE_FORM_DESIGNER;
    }

    @Override
    public void initialize() {
        // The id and number custom parameters go into the page cache, where the other handlers
        // read them. A parameter that is null leaves any earlier cached value in place.
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String id = (String) showParameter.getCustomParam("id");
        if (id != null) {
            this.getPageCache().put("id", id);
        }
        String number = (String) showParameter.getCustomParam(NUMBER);
        if (number != null) {
            this.getPageCache().put(NUMBER, number);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Listeners are added to the designer control before the superclass registers its own, and
        // the two create-UI listeners hook element creation for name-combine and exchange-rate
        // group controls.
        NoCodeFormDesigner designer = this.getView().getControl(getDesignerKey());

        //添加名称组合控件创建监听器
        designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(this.getView()));

        designer.addBarListener(this);
        designer.addCallListener(this);
        super.registerListener(e);
        // Each of these keys gets this plugin as its click listener. Only save, preview and
        // saveandvisit have a case in click, so export, publish and the btn* keys do nothing
        // there.
        this.addClickListeners(
            SAVE, SAVE_AND_VISIT, PREVIEW, PC_PREVIEW, MOBILE_PREVIEW, EXPORT, PUBLISH, BTN_PC,
            BTN_MOBILE, BTN_PC_LIST, BTN_MOBILE_LIST, BTN_XML, BTN_USER);
        designer.addShortCutKeyListener(this);

        //添加组控件创建创建监听器
        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());

        designer.addFormDesignerListeners(this);
        designer.addRuleListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Only shows a message while the platform is deploying; the page still loads.
        // saveDataCheck is the step that actually blocks saving in that state.
        if (EnvTypeHelper.isDeploying()) {
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "NoCodeFormDesignerPlugin_0", BOS_NOCODE_FORMPLUGIN);
            this.getView().showMessage(msg);
        }
    }

    /**
     * 属性编辑界面显示前触发
     *
     * @param e
     * @param showParameter
     */
    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        // The BasdataNumber property editor is opened with rights granted, and every property
        // editor opened from this designer is marked with fromProFormDesigner.
        super.beforeShowPropertyEdit(e, showParameter);
        if ("BasdataNumber".equals(e.getPropertName())) {
            showParameter.setHasRight(true);
        }
        showParameter.setCustomParam("fromProFormDesigner", "true");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The form id cached by initialize is required. Without it nothing is loaded and the
        // method throws "formId is empty".
        String id = this.getPageCache().get("id");
        String modelType = "";
        Map<String, Object> designerMetadata = null;
        String dbRoute = "";
        if (id != null) {
            String oldFormNum = FormMetaUtil.getFormNumberById(id);
            this.getPageCache().put(CACHE_KEY_OLD_FORM_NUM, oldFormNum);
            //初始化表单设计器需要的内容
            designerMetadata = MetadataDao.loadDesignerMetadata(id,
                RequestContext.get().getLang().toString());
            //清除引用字段中已不存在的显示属性
            this.clearInvalidRefProp(designerMetadata);

            Map<String, Object> formMeta = (Map<String, Object>) designerMetadata.get(FORM_META);
            Object formIsv = formMeta.get("Isv");
            // The first form item carries the db route. It is cached for getCanSwitchFieldTypes,
            // which falls back to the entity's own route when it is blank.
            dbRoute =
                (String) ((Map<String, Object>) ((List) formMeta.get(ITEMS)).get(0)).get(DB_ROUTE_R);
            this.getPageCache()
                .put(FORM_ISV, StringUtils.isBlank(formIsv) ? StringUtils.EMPTY : formIsv.toString());
            this.getPageCache().put(MERGE_VERSION, (String) designerMetadata.get(MERGE_VERSION));
            modelType = (String) designerMetadata.get("modelType");
            this.getPageCache().put("modelType", modelType);
            // subSystem and isv are added only to the copy sent to the client and to the snapshot;
            // they are not read back in this class.
            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv",
                ISVService.getISVInfo().getId());
            // The app id comes from the show parameter, or else from the app that owns the form.
            // It is cached for the preview, visit and menu-sync steps.
            String bizappId = (String) this.getView().getFormShowParameter()
                .getCustomParam(BIZ_APPID);
            if (StringUtils.isBlank(bizappId)) {
                bizappId = FormMetaUtil.getAppIdByFormId(id);
            }

            this.getView().setVisible(false, "publish");
            designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
            designerMetadata.put("bizappid", bizappId);
            this.getPageCache().put("bizappid", bizappId);

            // Envelope that the client's open method receives as its third argument, with the full
            // designer metadata under data.
            Map<String, Object> formData = new HashMap(NUMBER_OF_MAP);
            formData.put("id", "formmeta");
            Object formName = designerMetadata.get("caption");
            formData.put("name", String.valueOf(formName));
            formData.put("isPC", true);
            formData.put("data", designerMetadata);
            formData.put("type", ResManager.loadKDString("表单", "NoCodeFormDesignerPlugin_1", BOS_NOCODE_FORMPLUGIN));

            //设置低代码规则引擎配置
            QFilter filter = new QFilter("formid", "=", id);
            // Each stored rule of this form is sorted into one of three client lists by its
            // valuetype and ruletype pair.
            String selectedFields = "id,name,formid,expression,depfldkeys,trueaction,affectfldkeys,valuetype,ruletype";
            DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("bos_nocode_rule", selectedFields, filter.toArray());
            Map<String, Object> formulaRule = new HashMap(NUMBER_OF_MAP);
            List<Map<String, Object>> displayRules = new ArrayList<>();
            List<Map<String, Object>> bizRules = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String valuetype = (String) dynamicObject.get("valuetype");
                String ruletype = (String) dynamicObject.get("ruletype");
                // valuetype "1" with ruletype "1" goes into a map from affected field keys to
                // expression. A second rule with the same affected keys replaces the first one in
                // the map.
                if ("1".equals(valuetype) && "1".equals(ruletype)) {
                    String affectfldkeys = (String) dynamicObject.get(AFFECT_FLD_KEYS);
                    String expression = (String) dynamicObject.get(EXPRESSION);
                    formulaRule.put(affectfldkeys, expression);
                } else if ("".equals(valuetype) && "0".equals(ruletype)) {
                    Map<String, Object> eachRule = new HashMap<>(NUMBER_OF_MAP);
                    String name = (String) dynamicObject.get("name");
                    eachRule.put("name", name);
                    String expressionStr = (String) dynamicObject.get(EXPRESSION);
                    String trueactionStr = (String) dynamicObject.get("trueaction");
                    ObjectMapper objectMapper = new ObjectMapper();
                    List<Map<String, Object>> expression = null;
                    List<Map<String, Object>> trueaction = null;
                    // If the expression fails to parse, trueaction is not parsed either, and the
                    // rule is sent with null preCondition and trueAction instead of being dropped.
                    try {
                        // 解析 JSON 字符串为 List<Map<String, Object>> 类型
                        expression = objectMapper.readValue(expressionStr,
                            objectMapper.getTypeFactory()
                                .constructCollectionType(List.class,
                                    objectMapper.getTypeFactory()
                                        .constructMapType(Map.class, String.class, Object.class)));
                        trueaction = objectMapper.readValue(trueactionStr,
                            objectMapper.getTypeFactory()
                                .constructCollectionType(List.class,
                                    objectMapper.getTypeFactory()
                                        .constructMapType(Map.class, String.class, Object.class)));
                    } catch (JsonProcessingException ex) {
                        ex.printStackTrace();
                    }
                    eachRule.put("preCondition", expression);
                    eachRule.put("trueAction", trueaction);
                    String formid = (String) dynamicObject.get("formid");
                    eachRule.put("formId", formid);
                    String ruleType = (String) dynamicObject.get("ruleType");
                    eachRule.put("ruleType", ruleType);
                    String ruleId = dynamicObject.get("id").toString();
                    eachRule.put("ruleId", ruleId);
                    displayRules.add(eachRule);
                } else {
                    Map<String, Object> eachBizRule = new HashMap<>(NUMBER_OF_MAP);
                    String fieldKey = (String) dynamicObject.get(AFFECT_FLD_KEYS);
                    eachBizRule.put("fieldKey", fieldKey);
                    String formId = (String) dynamicObject.get("formId");
                    eachBizRule.put("formId", formId);
                    String ruleId = dynamicObject.get("id").toString();
                    eachBizRule.put("ruleId", ruleId);
                    String ruleInfo = (String) dynamicObject.get(EXPRESSION);
                    eachBizRule.put("ruleInfo", ruleInfo);
                    bizRules.add(eachBizRule);
                }
            }
            // The three lists go to the client inside designerMetadata and come back in the
            // content that saveData reads.
            designerMetadata.put("formulaRules", formulaRule);
            designerMetadata.put("displayRules", displayRules);
            designerMetadata.put("bizRules", bizRules);

            List<Map<String, Object>> tableMetas = FormMetadataUtils
                .getTableMetas(designerMetadata);
            Map<String, Object> tableMetaData = new HashMap(NUMBER_OF_MAP);
            tableMetaData.put("tableMetas", tableMetas);
            Map<String, Object> immutableCtx = new HashMap(NUMBER_OF_MAP);
            // Expression designer metadata for the entity, passed to the client as immutable
            // context.
            final Map expressDesignMeta = ExpressDesignMetaHelper.getExpressDesignMeta("entitymeta", null, false);
            immutableCtx.put("expression", expressDesignMeta);
            Map<String, Object> refBillData = new HashMap(NUMBER_OF_MAP);
            // Reference-form tree for the app, built from the top level with the same "true" flag
            // that buildInputFormList uses.
            NoCodeTreeNode root = NcEntityTypeUtil.buildRefBillTreeData(bizappId, "", "true");
            refBillData.put("refBillData", root);
             IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The client's open method takes these six arguments in this order: model type, a true
            // flag, formData, immutable context, reference data and table metas.
            proxy.invokeControlMethod(getDesignerKey(), "open", new Object[]{modelType, true, formData, immutableCtx, refBillData, tableMetaData});

            // localeItems is removed before the snapshot below, so the snapshot lacks it. saveData
            // reads this cached copy and puts it back into the content before saving.
            this.getPageCache().put("localeItems", SerializationUtils.toJsonString(designerMetadata.remove("localeItems")));
            this.getPageCache().put("dbRoute", dbRoute);
            // The entity id is cached here only. cacheFallback does not restore it, so
            // getEntityId, fixupContent and the property handlers depend on this load.
            String entityId = ((Map) designerMetadata.get("formmeta")).get("EntityId").toString();
            String entityModelType = modelType;
            // The entity's own model type wins when the metadata has an entitymeta part that
            // carries one; otherwise the form's model type is used.
            if(designerMetadata.get(ENTITY_META) != null) {
                entityModelType = ((Map)designerMetadata.get(ENTITY_META))
                        .getOrDefault("modelType", modelType).toString();
            }
            this.getPageCache().put("entityModelType", entityModelType);
            this.getPageCache().put(ENTITY_ID, entityId);
            this.getView().setVisible(false, "back");
            this.getPageCache().remove(DESIGNER);
            // This JSON snapshot is the old content that saveData compares against.
            // analyseSaveResult replaces it with the saved content after each successful save.
            this.getPageCache()
                .put("oldmetadata", SerializationUtils.toJsonString(designerMetadata));
            if (!designerMetadata.isEmpty()) {
                this.resourceCheck(designerMetadata);
            }

            switchPreviewLang(RequestContext.get().getLang().toString());

            // Title source order: the caption, then the full-locale caption in the user's
            // language, then its first non-blank value in any language. For example, a blank
            // caption with only an English value "Orders" gives "Orders", which is then put into
            // the localized title template.
            String browerTitle = (String) designerMetadata.get("caption");
            if (StringUtils.isBlank(browerTitle)) {
                Map<String, String> fullCaption = (Map<String, String>) designerMetadata.get("fullLocaleCaption");
                LocaleString localeCaption = fullCaption == null ? new LocaleString("") :
                    LocaleString.fromMap(fullCaption);
                browerTitle = localeCaption.toString();
                //用户语言没内容时，尝试取其它有内容的值，防止加载为[]这种情况
                if (StringUtils.isBlank(browerTitle) && localeCaption.size() > 0) {
                    browerTitle = localeCaption.values().stream()
                        .filter(t -> StringUtils.isNotBlank(t)).findFirst().orElseGet(() -> "");
                }
            }
            browerTitle = ResManager.loadKDString("配置：%s", "NoCodeFormDesignerPlugin_2", BOS_NOCODE_FORMPLUGIN, browerTitle);
            this.getView().executeClientCommand("setCaption", new Object[]{browerTitle});
        } else {
            throw new KDBizException("formId is empty");
        }
    }

    /**
     * 清除引用字段中已不存在的显示属性
     *
     * @param designerMetadata
     */
    private void clearInvalidRefProp(Map<String, Object> designerMetadata) {
        // Each item with both PropsDisplay and BillEntityId keeps only the comma-separated display
        // properties that the referenced entity type still has. For example, "name,code,old"
        // becomes "name,code" after old is removed from the referenced form.
        Map<String, Object> entityMeta = (Map<String, Object>) designerMetadata.get(ENTITY_META);
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        for (Map<String, Object> item : items) {
            if (!item.containsKey(PropsDisplay) || !item.containsKey(BillEntityId)) {
                continue;
            }
            String propsDisplay = (String) item.get(PropsDisplay);
            String[] props = propsDisplay.split(",");
            List<String> validProps = new ArrayList<>(props.length);
            try {
                String realBillEntityId = NcEntityTypeUtil
                    .getRealBillEntityId((String) item.get(BillEntityId));
                MainEntityType dt = EntityMetadataCache.getDataEntityTypeById(realBillEntityId);
                for (String prop : props) {
                    if (NcEntityTypeUtil.existProperty(dt, prop)) {
                        validProps.add(prop);
                    }
                }
            } catch (KDException e) {
                log.warn(e);
                // 未找到引用的表单，保持原值
                continue;
            }
            // When no property survives, an empty string is stored rather than removing the key.
            item.put(PropsDisplay, String.join(",", validProps));
        }
    }

    @Override
    public void click(EventObject evt) {
        // The sources registered in registerListener are buttons, so the cast holds for them. Keys
        // without a case fall through with no action.
        Button btn = (Button) evt.getSource();
        switch (btn.getKey()) {
            case SAVE:
                // 保存
                saveData(false);
                break;
            case PREVIEW:
                // 预览
                doPcPreview();
                break;
            case SAVE_AND_VISIT:
                // 保存并访问
                doSaveAndVisit();
                break;
        }
    }

    @Override
    public void designerBarClick(DesignerBarEvent e) {
        // Only plain click actions are handled; any other bar action is ignored.
        if (DesignerBarAction.Click != e.getActionId()) {
            return;
        }
        // Lowercased with a fixed English locale so that mixed-case bar keys match the lowercase
        // constants whatever the server locale is.
        String barItemKey = e.getBarItemKey().toLowerCase(Locale.ENGLISH);
        switch (barItemKey) {
            case SAVE:
                // 保存
                saveData(false);
                break;
            case PREVIEW:
            case PC_PREVIEW:
            case MOBILE_PREVIEW:
                // 预览
                doPcPreview();
                break;
            case SAVE_AND_VISIT:
                // 保存并访问
                doSaveAndVisit();
                break;
        }
    }

    private void doPcPreview() {
        // Saves first, with the preview flag, and opens the preview only when that save succeeds.
        boolean saveSuccess = saveData(true);
        if (saveSuccess) {
            // 预览
            String id = this.getPageCache().get("id");
            String domainContextUrl = UrlService
                .getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            // Result: the tenant's domain context URL, followed by a query with formId set to the
            // preview form and targetFormId set to this form's id.
            String url = String.format("%s?formId=%s&%s=%s", domainContextUrl,
                BOS_NOCODE_PREVIEW, TARGET_FORM_ID, id);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "showPreview", new Object[]{url});
        }
    }

    private void doSaveAndVisit() {
        // Saves without the preview flag. A failed save leaves the page where it is.
        boolean saveSuccess = saveData(false);
        if (saveSuccess) {
            String bizappId = this.getPageCache().get(BIZ_APPID);
            String id = this.getPageCache().get("id");
            String domainContextUrl = UrlService
                .getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            // Path shape: domain, then /nocode/, the app id, /detail/ and the form id.
            String url = String.format("%s/nocode/%s/detail/%s", domainContextUrl, bizappId, id);
            //如果是OCR表单
            if (id != null && id.indexOf("ocr_") != -1) {
                List<Object> list = new ArrayList<>(NUMBER_OF_MAP);
                list.add(url);
                list.add("3");
                list.add(StringUtils.EMPTY);
                IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
                viewProxy.addAction("openLink", list);
            } else {
                this.getView().openUrl(url);
            }
        }
    }

    private boolean resourceCheck(Map<String, Object> content) {
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            currentIsv = KINGDEE;
        }
        String metadataIsv = this.getPageCache().get(FORM_ISV);
        if (KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            metadataIsv = currentIsv;
        }
        Boolean isDeveloper = (Boolean) content.get("isDeveloper");
        if (null == isDeveloper || isDeveloper.booleanValue()) {
            if (StringUtils.equals(currentIsv, metadataIsv)) {
                return true;
            }
            return true;
        }
        return true;
    }

    private Map<String, Object> getOldContent() {
        // Uses the snapshot from afterBindData or the last successful save. When the page cache no
        // longer has it, cacheFallback reloads the stored metadata and caches a new one.
        String oldContent = this.getPageCache().get("oldmetadata");
        if (Objects.isNull(oldContent)) {
            oldContent = cacheFallback();
        }
        return (Map<String, Object>) SerializationUtils.fromJsonString(oldContent,
            Map.class);
    }

    private boolean saveData(boolean fromPreview) {
        // The current, unsaved content of the designer control is what gets checked, fixed up and
        // saved.
        NoCodeFormDesigner designer = this.getView().getControl(NO_CODE_FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
        // Returns false while the platform is deploying, with an error shown, or when the content
        // is empty, with no message.
        if (!saveDataCheck(content)) {
            return false;
        }
        // Ref-bill field types and defaults are normalized before the rules and the metadata are
        // saved.
        this.fixupContent(content);

        //表单规则保存
        List<Map<String, Object>> displayRules = (List<Map<String, Object>>) content.get("displayRules");
        List<Map<String, Object>> bizRules = (List<Map<String, Object>>) content.get("bizRules");
        Map<String, Object> formulaRules = (Map<String, Object>) content.get("formulaRules");
        if (displayRules.size() > 0) {
            for (Map<String, Object> displayRule : displayRules) {
                saveFormRule(displayRule);
            }
        }
        if (bizRules.size() > 0) {
            for (Map<String, Object> bizRule : bizRules) {
                saveBizRule(bizRule);
            }
        }
        if (formulaRules.size() > 0) {
            // Each formula entry becomes biz-rule data: the map key is the affected field keys,
            // the value is the rule info, and formId is the content id.
            for (Map.Entry<String, Object> entry : formulaRules.entrySet()) {
                Map<String, Object> eachRule = new HashMap(NUMBER_OF_MAP);
                eachRule.put("fieldKey", entry.getKey());
                eachRule.put("ruleInfo", entry.getValue());
                eachRule.put("formId",content.get("id"));
                saveBizRule(eachRule);
            }
        }
        // saveRule collects the id of every rule it saves, and a rule that fails to save keeps its
        // stored id. Rules of this form whose id was not collected are deleted, which removes rules
        // the user deleted in the designer.
        Set<Long> curRuleIds = getCurRuleIds();
        QFilter filterRuleId = new QFilter("id", "not in", curRuleIds);
        QFilter filterCurForm = new QFilter("formid", "=", content.get("id"));
        QFilter qFilter = filterRuleId.and(filterCurForm);
        DeleteServiceHelper.delete("bos_nocode_rule",
                qFilter.toArray());

        // A form part that has no ModelType of its own takes the content's modelType.
        String modelType = (String) content.get("modelType");
        Map<String, Object> formMetaContent = (Map<String, Object>) content.get(FORM_META);
        if (formMetaContent.get(MODEL_TYPE_U) == null) {
            formMetaContent.put(MODEL_TYPE_U, modelType);
        }
        NoCodeDesignerData designerData = new NoCodeDesignerData();
        // Puts back the locale items that afterBindData removed before it sent the metadata to the
        // client.
        Map<String, Object> allLocaleData = SerializationUtils
            .fromJsonString(this.getPageCache().get("localeItems"), Map.class);
        content.put("localeItems", allLocaleData);
        // The template flag and config are removed so that they are not saved with the form.
        // isTemplate is null when the client did not send the flag.
        Boolean isTemplate = (Boolean)content.remove(SAVEASTEMPLATE);
        Map<String, Object> templateConfig = (Map<String, Object>)content.remove(TEMPLATECONFIG);
        //获取原有表单元数据
        Map<String, Object> oldContentMap = getOldContent();
        // Both flags are set before save, so the table metadata is saved and synchronized together
        // with the form.
        designerData.setSaveTableMetas(true);
        designerData.setSyncTableMetas(true);
        // The result map carries success and may also carry warning, message, errors and
        // refreshPage, all of which are read below.
        Map<String, Object> result = designerData.save(content, oldContentMap, fromPreview);
        //保存成功后再保存为模板
        if ((boolean) result.get(KEY_SUCCESS) && isTemplate != null && isTemplate) {
            String sourceId = (String)content.get("id");
            String id = FormMetaUtil.genIdUrlFriendly();
            String local = RequestContext.get().getLang().toString();
            Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(sourceId, local);
            FormMetadata formMeta = designerData.generateTemplateMeta(metadata, id);
            Map<String, Object> copy;
            try{
                // setUpTemplate throws when the form references other forms. The form itself is
                // already saved at this point, so returning false reports only the template
                // failure.
                copy = setUpTemplate(isTemplate, templateConfig, sourceId, formMeta);
            }catch (Exception e){
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
                return false;
            }
            try {
                result = designerData.save(copy, true, fromPreview);
            }catch (Exception e){
                log.debug("designerData.save error: {}", e.getMessage(), e);
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
                return false;
            }
        }
        //删除已删除引用字段的关联信息
        if (result.containsKey(KEY_SUCCESS) && (boolean) result.get(KEY_SUCCESS)) {
            List<String> refBillKeys = new ArrayList<>();
            List<Map<String, Object>> deletedKeys = getDeletedFieldKeys(content, oldContentMap);
            for (Map<String, Object> item : deletedKeys) {
                // An item with no type is treated as an empty type, so it never matches the
                // ref-bill type.
                String fieldType = item.get(TYPE) == null ? "" : item.get(TYPE).toString();

                if (StringUtils.isNotBlank(fieldType) && fieldType
                    .equals(NOCODE_MUL_REF_BILL_FIELD)) {
                    refBillKeys.add((String) item.get("Key"));
                }
            }
            if (!refBillKeys.isEmpty()) {
                AssociationServiceHelper.deleteAssociations(getEntityId(), refBillKeys);
            }
        }
        if (result.containsKey(KEY_SUCCESS) && (boolean) result.get(KEY_SUCCESS)) {
            // A refreshPage value of "true", compared as a string, makes the client reload the
            // designer.
            String refreshPage = result.get("refreshPage") == null ? "false" : result.get("refreshPage").toString();
            if (StringUtils.equals("true", refreshPage)){
                //刷新表单设计器
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("f5Refresh",null);
            }
        }
        // Decides the return value, and on success updates the page cache and sends notifications.
        return this.analyseSaveResult(content, result, fromPreview, isTemplate);

    }

    private List<Map<String, Object>> getDeletedFieldKeys(Map<String, Object> content,
        Map<String, Object> oldContent) {
        Map<String, Object> oldEntityMeta = (Map<String, Object>) oldContent.get(ENTITY_META);
        Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
        List<Map<String, Object>> oldItems = (List<Map<String, Object>>) oldEntityMeta.get(ITEMS);
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get(ITEMS);
        // Top-level items of the old content whose Key no longer appears among the new items. For
        // example, old keys a, b, c against new keys a, c yields the item with key b.
        return oldItems.stream()
            // filter entryfield
            .filter(oldItem -> !oldItem.containsKey("ParentId"))
            .filter(oldItem -> items.stream()
                .noneMatch(item -> item.get("Key").equals(oldItem.get("Key")))).collect(
                Collectors.toList());
    }

    private void fixupContent(Map<String, Object> content) {
        // Changes the content in place. listTreeConfig and setRefPropField also run it on the live
        // designer content before converting it.
        Map<String, Object> em = (Map<String, Object>) content.get(ENTITY_META);
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
        // Only items whose type has a suffix after "NoCodeMulRefBillField_" are fixed up. The
        // plain type name does not match the underscore prefix.
        List<Map<String, Object>> bizFieldItems = entityItems.stream()
            .filter(i -> i.get(TYPE) != null && ((String) i.get(TYPE))
                .startsWith(NOCODE_MUL_REF_BILL_FIELD + "_")).collect(
                Collectors.toList());
        if (!bizFieldItems.isEmpty()) {
            String entityId = getPageCache().get(ENTITY_ID);
            DomainModelType noCodeDomainModelType = getNoCodeDomainModelType(entityId, false);
            for (Map<String, Object> entityItem : bizFieldItems) {
                String type = (String) entityItem.get(TYPE);
                // Every matching item is renamed to the plain type, even one that is skipped below
                // because it already has both values.
                entityItem.put(TYPE, NOCODE_MUL_REF_BILL_FIELD);
                if (entityItem.get(BillEntityIdEx) != null && entityItem.get(PropsDisplay) != null) {
                    continue;
                }
                // Looks up the element type by the full original type, suffix included. For
                // example, an item typed "NoCodeMulRefBillField_orders" is renamed and its
                // defaults come from the element type "NoCodeMulRefBillField_orders".
                ElementType elementType = noCodeDomainModelType.getElementType(type);
                // A suffix type that the domain model does not know aborts the save with the
                // message that the form may have been deleted.
                if (elementType == null) {
                    throw new KDBizException(
                        ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
                }

                // A missing BillEntityIdEx takes the editor default of the element type's
                // BillEntityIdEx property, and the same value is written to BillEntityId. Without
                // a default, both stay unset.
                if (entityItem.get(BillEntityIdEx) == null) {
                    Optional<Property> firstBillEntityIdExProperty = elementType.getProperties()
                        .stream().filter(
                            p -> BillEntityIdEx.equalsIgnoreCase(p.getPropertyName())).findFirst();
                    if (firstBillEntityIdExProperty.isPresent()) {
                        Property property = firstBillEntityIdExProperty.get();
                        Object defaultValue = property.getEditor().get(DEFAULT);
                        if (defaultValue != null) {
                            entityItem.put(BillEntityIdEx, defaultValue);
                            entityItem.put(BillEntityId, defaultValue);
                        }
                    }
                }

                // A missing PropsDisplay is filled the same way from the PropsDisplay property's
                // editor default.
                if (entityItem.get(PropsDisplay) == null) {
                    Optional<Property> firstPropsDisplayProperty = elementType.getProperties()
                        .stream().filter(
                            p -> PropsDisplay.equalsIgnoreCase(p.getPropertyName()))
                        .findFirst();
                    if (firstPropsDisplayProperty.isPresent()) {
                        Property property = firstPropsDisplayProperty.get();
                        Object defaultValue = property.getEditor().get(DEFAULT);
                        if (defaultValue != null) {
                            entityItem.put(PropsDisplay, defaultValue);
                        }
                    }
                }
            }
        }
    }

    private DomainModelType getNoCodeDomainModelType(String targetFormId, boolean isSimple) {
        // Cached per thread under the form id, so repeated lookups in one request make one remote
        // call. The JSON that the nocode_sys service returns is deserialized with the current
        // locale as the binder's locale id.
        return (DomainModelType) ThreadCache
            .get("nc.domainModelType." + targetFormId, () -> {
                String modelTypeStr = (String) DispatchApiServiceHelper.invokeApiService(
                    "kd.bos.nocode.servicehelper", "nocode_sys",
                    NoCodeDesignMetadataService.class.getSimpleName(),
                    isSimple ? "getNoCodeDomainModelSimple" : "getNoCodeDomainModel",
                    new Object[]{"NoCodeModel", targetFormId});

                Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(modelTypeStr, Map.class);
                List<IDataEntityType> dts = DomainModelType.getDomainModelTypeEntityTypes();
                DcJsonSerializer jser = new DcJsonSerializer(dts);
                String locale = Lang.get().getLocale().toString();
                jser.getBinder().setLCId(locale);
                return jser.deserializeFromMap(map, null);
            });
    }

    private String cacheFallback() {
        // Repeats the cache filling of afterBindData without opening the client designer, and
        // returns the new snapshot. Without a cached id it throws "formId is empty".
        String id = this.getPageCache().get("id");
        if (id != null) {
            String oldFormNum = FormMetaUtil.getFormNumberById(id);
            this.getPageCache().put(CACHE_KEY_OLD_FORM_NUM, oldFormNum);
            //初始化表单设计器需要的内容
            Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id,
                RequestContext.get().getLang().toString());
            //清除引用字段中已不存在的显示属性
            this.clearInvalidRefProp(designerMetadata);
            Map<String, Object> formMeta = (Map<String, Object>) designerMetadata.get(FORM_META);
            Object formIsv = formMeta.get("Isv");
            this.getPageCache()
                .put(FORM_ISV, StringUtils.isBlank(formIsv) ? StringUtils.EMPTY : formIsv.toString());
            this.getPageCache().put(MERGE_VERSION, (String) designerMetadata.get(MERGE_VERSION));
            String modelType = (String) designerMetadata.get("modelType");
            this.getPageCache().put("modelType", modelType);
            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv",
                ISVService.getISVInfo().getId());
            String bizappId = (String) this.getView().getFormShowParameter()
                .getCustomParam(BIZ_APPID);
            if (StringUtils.isBlank(bizappId)) {
                bizappId = FormMetaUtil.getAppIdByFormId(id);
            }
            designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
            designerMetadata.put("bizappid", bizappId);
            this.getPageCache().put("bizappid", bizappId);
            String oldContent = SerializationUtils.toJsonString(designerMetadata);
            this.getPageCache().put("oldmetadata", oldContent);
            return oldContent;
        }
        throw new KDBizException("formId is empty");
    }

    private boolean saveDataCheck(Map<String, Object> content) {
        if (EnvTypeHelper.isDeploying()) {
            // Saving is refused while the platform is deploying, with the upgrade message shown
            // once per trace.
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "NoCodeFormDesignerPlugin_0", BOS_NOCODE_FORMPLUGIN);
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), errorMsg);
            return false;
        }
        // Empty content returns false with no message, so a save does nothing when the designer
        // sends nothing.
        return !content.isEmpty() && this.resourceCheck(content);
    }

    private Map<String, Object> setUpTemplate(Boolean isTemplate, Map<String, Object> templateConfig, String sourceId, FormMetadata formMeta) {
        // Workflow trigger and input-form settings are cleared on every business button of the
        // template.
        formMeta.getItems().stream()
            .filter((i) -> i instanceof NoCodeBizButtonAp)
            .forEach((i) -> {
                ((NoCodeBizButtonAp) i).setTriggerProcess("");
                ((NoCodeBizButtonAp) i).setTriggerProcessAfterInput("");
                ((NoCodeBizButtonAp) i).setInputForm("");
                ((NoCodeBizButtonAp) i).setInputContent("");
            });

        // The template belongs to the form-template app rather than to the source form's app, on
        // both the form and its entity metadata.
        String bizappId = NoCodeTemplateUtil.queryFormTemplateAppId();
        formMeta.setBizappId(bizappId);
        formMeta.getEntityMetadata().setBizappId(bizappId);
        // The design map is built in zh_CN whatever the user's language is.
        Map<String, Object>  copy = formMeta.buildDesignMeta("zh_CN");

        Map<String,Object> em = (Map<String, Object>)copy.get(ENTITY_META);
        List<Map<String,Object>> entityItems = (List<Map<String, Object>>)em.get(ITEMS);
        // The first entity item and the first form item lose their TableName. The code takes them
        // as the root bill entity and the root form.
        Map<String, Object> noCodeBillEntity = entityItems.get(0);
        noCodeBillEntity.remove(TABLE_NAME);

        Map<String,Object> fm = (Map<String, Object>)copy.get(FORM_META);
        List<Map<String,Object>> formItems = (List<Map<String, Object>>)fm.get(ITEMS);
        Map<String, Object> noCodeBillForm = formItems.get(0);
        noCodeBillForm.remove(TABLE_NAME);

        // Reference items (single, multi, table) that point at bos_user or bos_adminorg are left
        // as they are. Any other reference with a BillEntityId stops the template with an error. A
        // reference without one has its reference keys removed.
        for (Map<String,Object> entityItem : entityItems) {
            if(entityItem.containsKey("_Type_") && (
                entityItem.get("_Type_").equals("NoCodeRefBillField")
                    || entityItem.get("_Type_").equals("NoCodeMulRefBillField")
                   || entityItem.get("_Type_").equals("NoCodeRefBillTable")
            )){
             Object bill = entityItem.get("BillEntityId");

                if ("bos_user".equals(bill) || "bos_adminorg".equals(bill)) {
                } else {
                    if (bill != null) {
                        ErrorInfo e = new ErrorInfo(ResManager.loadKDString("当前表单存在关联表单或表格，无法保存为模板。",
                            "NoCodeFormDesignerPlugin_4", BOS_NOCODE_FORMPLUGIN));
                        String showType = entityItem.get("ShowType") == null ? null : (String)entityItem.get("ShowType");
                        String refTableId = entityItem.get("RefTableId") == null ? null : (String)entityItem.get("RefTableId");

                        // When the reference is shown as a table (ShowType "2") and has a ref
                        // table id, the error is attached to the table item; otherwise it is
                        // attached to the field item.
                        if(StringUtils.isNotBlank(refTableId) && "2".equals(showType) ){
                            e.setItemId(refTableId);
                        }else {
                            e.setItemId((String)entityItem.get("Id"));
                        }
                        // The error is marked on the designer before the exception is thrown.
                        // saveData catches the exception and shows its message as a notification.
                        showDesignerError(Lists.newArrayList(e));
                        throw new RestApiException(e.getError());
                    }
                    entityItem.remove("BillEntityIdEx");
                    entityItem.remove("BillEntityId");
                    entityItem.remove("PropsDisplay");
                }

            }
            // Attachment fields, entry entities and attachment form controls also lose their
            // TableName in the copy.
            if(entityItem.containsKey("_Type_") && (
                entityItem.get("_Type_").equals("NoCodeAttachmentUploadField")
                || entityItem.get("_Type_").equals("NoCodeEntryEntity")
            )){
                entityItem.remove(TABLE_NAME);
            }
        }

        for (Map<String,Object> formItem : formItems) {
            if(formItem.containsKey("_Type_") && formItem.get("_Type_").equals("NoCodeAttachmentUploadFieldAp")){
                formItem.remove(TABLE_NAME);
            }
        }
        // templateConfig must not be null here. It records the source form id, and the copy
        // carries the flag and the config into designerData.save.
        templateConfig.put("sourceId",sourceId);
        copy.put(TEMPLATECONFIG,templateConfig);
        copy.put(SAVEASTEMPLATE,isTemplate);
        return copy;
    }

    private boolean analyseSaveResult(Map<String, Object> content, Map<String, Object> result,
                                      boolean fromPreview, Boolean isTemplate) {
        NoCodeFormDesigner designer = this.getView().getControl(NO_CODE_FORM_DESIGNER);
        // A success flag is expected in every result; a failed save takes the error branch and
        // returns false.
        boolean success = (boolean)result.get(KEY_SUCCESS);
        if (success) {
            // The saved content becomes the new comparison snapshot, so the next save's
            // deleted-field check is made against what was just saved.
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(content));
            // The saved form's Id and Key replace the cached id and number, which doPcPreview and
            // doSaveAndVisit read right after this.
            String openformId = (String) ((Map<String, Object>) content.get(FORM_META)).get("Key");
            Map<String, Object> contentMap = (Map<String, Object>) content.get(FORM_META);
            Map<String, String> cacheValues = new HashMap<>(NUMBER_OF_MAP);
            cacheValues.put("id", (String) contentMap.get("Id"));
            cacheValues.put("number", (String) contentMap.get("Key"));
            this.getPageCache().put(cacheValues);
            String formName = (String) contentMap.get("Name");
            String bizappId = this.getPageCache().get("bizappid");
            // Keeps the app menu caption in step with the form name. A try counts as done only
            // when it returns a non-empty result with success true, and there are at most three
            // tries.
            NcRetryUtil.withRetry(
                () -> syncMenuName(bizappId, openformId, formName), 3,
                r -> !r.isEmpty() && Boolean.parseBoolean(r.get(KEY_SUCCESS).toString()));
            // The log tasks get the current RequestContext so that they run with the request's
            // user, org and client details on the pool thread.
            pool.execute(() -> {
                this.buildLogInfo(openformId);
                this.writeLog((String)contentMap.get("Id"), openformId);
            }, RequestContext.get());
           // A warning result shows the message as a tip instead of the success notice. Both
           // branches send an empty error map to the designer.
           if (Boolean.TRUE.equals(result.get("warning"))) {
                this.getView().showTipNotification((String) result.get(MESSAGE));
                showDesignerError(new ArrayList<>());
            }else {
               // The default notice is the publish-succeeded text. A template save, where
               // isTemplate is true, shows the save-succeeded text instead.
               String successMsg = ResManager.loadKDString("发布成功。", "NoCodeFormDesignerPlugin_5", BOS_NOCODE_FORMPLUGIN);
               if (isTemplate != null) {
                   if (isTemplate) {
                       successMsg = ResManager.loadKDString("保存成功。", "NoCodeFormDesignerPlugin_6", BOS_NOCODE_FORMPLUGIN);
                   }
               }
               this.getView().showSuccessNotification(successMsg);
               showDesignerError(new ArrayList<>());
            }

            return true;
        } else {
            // The error list is shown as one count message and is marked item by item on the
            // designer.
            List<ErrorInfo> errorList = (List<ErrorInfo>) result.get(ERRORS);
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), buildErrMsg(errorList));
            showDesignerError(errorList);
            return false;
        }
    }

    private void showDesignerError(List<ErrorInfo> errorList) {
        NoCodeFormDesigner designer = this.getView().getControl(NO_CODE_FORM_DESIGNER);
        // Errors are grouped by item id, with a null id grouped under "". For example, two errors
        // on item f1 and one with no item give {"f1": [e1, e2], "": [e3]}. The JSON round trip
        // turns the grouping into a plain map for the client.
        Map<String, List<ErrorInfo>> formatErrMsgMap = formatErrMsg(errorList);
        String strError = SerializationUtils.toJsonString(formatErrMsgMap);
        Map<String, Object> errorMap = (Map<String, Object>) SerializationUtils
                .fromJsonString(strError, Map.class);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(designer.getKey(), "showDesignerError",
                new Object[]{errorMap});
    }

    private Map<String, List<ErrorInfo>> formatErrMsg(List<ErrorInfo> buildErrors) {
        return buildErrors.stream().collect(Collectors
            .groupingBy(e -> Optional.ofNullable(e.getItemId()).orElse("")));
    }

    private Map<String, Object> syncMenuName(String bizappId, String openformId, String formName) {
        // Finds the first app menu whose form id matches ignoring case. It saves the app metadata
        // only when the menu's name differs, ignoring case, from the form name, and returns the
        // result of that save.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizappId);
        Optional<AppMenuElement> first = appMetadata.getAppMenus().stream()
            .filter((m) -> openformId.equalsIgnoreCase(m.getFormId()))
            .findFirst();
        if (!first.isPresent()) {
            // An empty map means nothing was saved, either because no menu points at the form or
            // because the name already matches.
            return Collections.emptyMap();
        }
        AppMenuElement appMenuElement = first.get();
        LocaleString name = appMenuElement.getName();
        if (!formName.equalsIgnoreCase(name.toString())) {
            name.setLocaleValue(formName);
            appMenuElement.setName(name);
            return AppMetaServiceHelper.save(appMetadata);
        } else {
            return Collections.emptyMap();
        }
    }

    private String buildErrMsg(List<ErrorInfo> errorList) {
        // The full error list goes to the debug log; the user sees only its size inside the
        // localized message.
        log.debug("发布存在错误：{}", SerializationUtils.toJsonString(errorList));
		return ResManager.loadKDString("存在有%s条错误，请修复后再发布。", "NoCodeFormDesignerPlugin_7", BOS_NOCODE_FORMPLUGIN,
				errorList.size());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Three custom events are handled. An unknown key does nothing.
        String key = e.getKey();
        String userIDStr = null;
        String themeIDStr = null;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> theme = null;
        String themeNum = null;
        String css = null;
        Long userID;
        switch (key) {
            case GET_USER_THEME:
                //获取用户主题
                userIDStr = RequestContext.get().getUserId();
                // A user id that is not numeric is logged and the event is dropped without a
                // reply.
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    return;
                }
                theme = UserServiceHelper.getUserTheme(userID);
                clientViewProxy
                    .invokeControlMethod(this.getView().getPageId(), GET_USER_THEME, new Object[]{
                        theme});
                break;
            case "setUserTheme":
                //设置用户主题
                userIDStr = RequestContext.get().getUserId();
                // The event argument is the theme. A non-numeric value, or 0, is passed on as a
                // string; any other number is passed on as a long. For example, "12" calls
                // setUserTheme with 12L and "blue" calls it with "blue".
                themeIDStr = e.getEventArgs();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    return;
                }
                Long themeID;
                try {
                    themeID = Long.parseLong(themeIDStr);
                } catch (Exception ex) {
                    log.warn(ex);
                    themeID = 0L;
                }
                if (themeID == 0) {
                    UserServiceHelper.setUserTheme(userID, themeIDStr);
                } else {
                    UserServiceHelper.setUserTheme(userID, themeID);
                }
                // 更新缓存
                Map<String, Object> result = new HashMap<>();
                result.put("themeNum", themeIDStr);
                // The bos app cache keeps the raw argument under "theme" plus the user id, as JSON
                // such as {"themeNum":"12"}.
                AppCache.get("bos").put("theme" + userID,
                    SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                //获取主题CSS
                themeNum = e.getEventArgs();
                // A missing theme number is answered through the getUserTheme client method with
                // the error text, not through getThemeCSS.
                if (StringUtils.isEmpty(themeNum)) {
                    String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum",
                        "NoCodeFormDesignerPlugin_8", BOS_NOCODE_FORMPLUGIN);
                    clientViewProxy
                        .invokeControlMethod(this.getView().getPageId(), GET_USER_THEME,
                            new Object[]{errorMessage});
                    return;
                }
                css = UserServiceHelper.getThemeCSS(themeNum);
                clientViewProxy
                    .invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[]{
                        css});
                break;
        }
    }

    @Override
    public void keyDown(KeyPressArgs keys) {
        // Ctrl with key code 83 (S) saves like the Save button, and the result is ignored.
        if (keys.isCtrlKey() && keys.getKeyCode() == 83) {
            this.saveData(false);
        }
    }

    private void buildLogInfo(String formId) {
        // Runs on the pool thread after a successful save and records one operation log entry for
        // the form.
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        String msg = ResManager.loadKDString("表单元数据保存成功。", "NoCodeFormDesignerPlugin_9", BOS_NOCODE_FORMPLUGIN);
        OpLogAppInfo logInfo = this.doBuildLogInfo(formId, msg);
        logService.addLog(logInfo);
    }

    private OpLogAppInfo doBuildLogInfo(String formId, String msg) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        // The user id in the request context must be numeric, since it is parsed with
        // Long.valueOf; the entry is filed under the app numbered ide.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName("save", ResManager.loadKDString("保存表单元数据", "NoCodeFormDesignerPlugin_10", BOS_NOCODE_FORMPLUGIN));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    private void writeLog(String formId,String formNumber) {
        try {
            // Each metadata log entry gets a new global id. A failure is logged only at debug
            // level, so it never reaches the user and never undoes the save.
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.debug("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public String autoFormNumber(String formNumber, String tag, String formId, String masterId) {
        // Worked example with MAX 25: "orders" with a count of 2 becomes "orders2". A 30-character
        // number with the 4-character tag "_ext" and a count of 0 becomes its first 21 characters
        // plus "_ext". With a count of 12, it becomes its first 19 characters plus "_ext12", which
        // is 25 characters.
        int formCounts = getExtFormCounts(formId, masterId);
        if (formNumber.length() <= MAX_FORM_NUMBER_LENGTH) {
            if (formCounts > 0) {
                formNumber = formNumber + formCounts;
            }
        } else {
            int tagLen = tag.length();
            formNumber = formNumber.substring(0, MAX_FORM_NUMBER_LENGTH - tagLen) + tag;
            if (formCounts > 0) {
                int iLen = String.valueOf(formCounts).length();
                formNumber = formNumber.substring(0, MAX_FORM_NUMBER_LENGTH - tagLen - iLen) + tag + formCounts;
            }
        }
        return formNumber;
    }

    public int getExtFormCounts(String formId, String masterId) {
        // 未传入masterId时按formId查询
        String sql = String.format("select 1 from %s where FMASTERID = ? ", "T_META_FORMDESIGN");
        // One parameter is bound to the FMASTERID placeholder: the master id when given, otherwise
        // the form id.
        SqlParameter[] params = new SqlParameter[1];
        if (StringUtils.isBlank(masterId)) {
            params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, formId);
        } else {
            params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, masterId);
        }
        // The query selects the constant 1 for each row with this master id, and the handler adds
        // them up, so the result is the number of such rows.
        Integer count = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int isvcount = 0;
                while (rs.next()) {
                    isvcount += rs.getInt(1);
                }
                return isvcount;
            }
        });
        return count.intValue();
    }

    @Override
    public void click(PropertyEvent e) {
        // Handles clicks on three property editors. Any other property name throws
        // IllegalStateException.
        String propertName = e.getPropertName();
        Map<String, Object> param = e.getParam();
        String bizappId = this.getPageCache().get(BIZ_APPID);
        String entityId = this.getPageCache().get(ENTITY_ID);

        if (BILL_ENTITY_ID_EX.equalsIgnoreCase(propertName)) {
            // When showTree is "true", one level of the reference-form tree under parentId is
            // sent. Otherwise the flat reference data that NcEntityTypeUtil builds from the raw
            // parameters is sent.
            if (param.get("showTree") != null && param.get("showTree").toString()
                .equals("true")) {
                String parentId =
                    param.get("parentId") == null ? null : param.get("parentId").toString();
                String ignoreCosmicForm = param.get("ignoreCosmicForm") == null ? null : param
                    .get("ignoreCosmicForm").toString();
                NoCodeTreeNode root = NcEntityTypeUtil
                    .buildRefBillTreeData(bizappId, parentId, ignoreCosmicForm);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy
                    .invokeControlMethod(this.getDesignerKey(), "setRefBillTreeData", new Object[]{
                        root});
            } else {
                JSONObject data = NcEntityTypeUtil.buildRefBillData(param, bizappId);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_SET_REF_BILL_DATA, new Object[]{data});
            }
        } else if (PROPS_DISPLAY.equalsIgnoreCase(propertName)) {
            // The referenced form comes from the event's BillEntityIdEx parameter. A blank value
            // sends nothing, and a form that no longer exists shows an error instead.
            String billEntityId = (String) param.get(BILL_ENTITY_ID_EX);
            billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
            String itemKey = (String) param.get(ITEM_KEY);
            if (StringUtils.isNotBlank(billEntityId)) {
                boolean valid = this.checkBillEntityIdValid(billEntityId);
                if (valid) {
                    JSONArray data = buildRefPropDisplayData(billEntityId, itemKey);
                    IClientViewProxy clientViewProxy = this.getView()
                        .getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                        CALL_ACTION_SET_REF_PROP_DISP,
                        new Object[]{data});
                } else {
                    NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(),
                        ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
                }
            }
        } else if (PROPS_INPUT_FORM.equalsIgnoreCase(propertName)) {
            // The input-form tree is always built for this designer's own entity, taken from the
            // page cache, not for the clicked item.
            if (StringUtils.isNotBlank(entityId)) {
                boolean valid = this.checkBillEntityIdValid(entityId);
                if (valid) {
                    NoCodeTreeNode root = buildInputFormList(entityId);
                    IClientViewProxy clientViewProxy = this.getView()
                        .getService(IClientViewProxy.class);
                    clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                        CALL_ACTION_SET_INPUT_FORM, new Object[]{root});
                } else {
                    NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(),
                        ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
                }
            }
        } else {
            throw new IllegalStateException();
        }
    }

    private NoCodeTreeNode buildInputFormList(String entityId) {
        // The root value is "$" followed by the entity id; queryChildren strips the "$" again to
        // find the form.
        NoCodeTreeNode root = new NoCodeTreeNode(ResManager.loadKDString("当前表单", "NoCodeFormDesignerPlugin_11", BOS_NOCODE_FORMPLUGIN), "$" + entityId, null, new ArrayList<>());
        NoCodeFormDesigner designer = this.getView().getControl(NO_CODE_FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
        //当前表单
        this.queryChildren(root, content);
        root.getChildren().forEach(e -> {
            this.queryChildren(e, null);
        });
        String bizappId = this.getPageCache().get(BIZ_APPID);
        // The app tree drops its bos_user and bos_adminorg nodes, but only at its top level.
        NoCodeTreeNode ret = NcEntityTypeUtil.buildRefBillTreeData(bizappId, null, "true");
        ret.getChildren().removeIf(n -> n.getValue().equals("bos_user"));
        ret.getChildren().removeIf(n -> n.getValue().equals("bos_adminorg"));
        // Inside the node of the current app, this form's entry is replaced with the root built
        // above, so its unsaved references show. A form missing from that node is not added.
        Optional<NoCodeTreeNode> first = ret.getChildren().stream()
            .filter(s -> s.getValue().equals(bizappId)).findFirst();
        if (first.isPresent()) {
            NoCodeTreeNode node = first.get();
            // 替换为当前表单新的内容
            for (int i = 0; i < node.getChildren().size(); i++) {
                if (node.getChildren().get(i).getValue().equals(entityId)) {
                    node.getChildren().set(i, root);
                    break;
                }
            }
        }
        // The top node and the app-level nodes cannot be selected; only the form and field nodes
        // below them can.
        ret.setSelectable(false);
        ret.getChildren().forEach(n -> n.setSelectable(false));
        return ret;
    }

    private void queryChildren(NoCodeTreeNode root, Map<String, Object> content) {
        // Takes the form id from a node path. For example, "$order.customer[cust]" gives
        // "customer", and "$order" gives "order".
        String path = root.getValue();
        String formId = path;
        // 获取最后的formId
        if (formId.contains(".")) {
            String[] split = path.split("\\.");
            formId = split[split.length - 1];
        }
        if (formId.contains("[")) {
            formId = formId.substring(0, formId.indexOf('['));
        }
        if (formId.contains("$")) {
            formId = formId.replace("$", "");
        }
        Map<String, Object> meta;
        // With no content passed, the form's saved designer metadata is loaded. When nothing is
        // stored, the node gets no children.
        if (MapUtils.isEmpty(content)) {
            meta = MetadataDao.loadDesignerMetadata(formId);
        } else {
            meta = content;
        }

        if(meta == null)
            return;

        Map<String, Object> entityMeta = (Map<String, Object>) meta.get(ENTITY_META);
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get(ITEMS);

        // Keeps top-level single-select ref-bill fields, where Multi is missing or "0", that point
        // at a form other than bos_user or bos_adminorg. Each becomes a ref, field, name triple.
        List<Map<String, String>> collect = items.stream()
            // filter entryfield
            .filter(i -> !i.containsKey("ParentId"))
            .filter(i -> {
                Object type = i.get(TYPE);
                if (type instanceof String) {
                    String typeStr = (String) type;
                    return typeStr.startsWith("NoCodeRefBillField") || typeStr
                        .startsWith(NOCODE_MUL_REF_BILL_FIELD);
                }
                return false;
            })
            .peek(i -> {
                String type = (String) i.get(TYPE);
                // A field without BillEntityIdEx takes the part of its type after the first
                // underscore. This writes into the item map, which is the live designer content
                // when content was passed in.
                if (!i.containsKey(BillEntityIdEx) && type.contains("_")) {
                    String[] split = type.split("_");
                    if (split.length > 1) {
                        i.put(BillEntityIdEx, split[1]);
                    }
                }
            })
            .filter(i -> i.getOrDefault(MULTI, "0").equals("0"))
            .filter(i -> i.containsKey(BillEntityIdEx))
            .filter(i -> !i.get(BillEntityIdEx).equals("bos_user"))
            .filter(i -> !i.get(BillEntityIdEx).equals("bos_adminorg"))
            .map(i -> Maps.of("ref", (String) i.get(BillEntityIdEx),
                "field", (String) i.get("Key"),
                "name", (String) i.get("Name")))
            .collect(Collectors.toList());

        for (Map<String, String> map : collect) {
            String ref = map.get("ref");
            // 可能ref为空
            if (StringUtils.isNotEmpty(ref)) {
                String fieldName = map.get("name");
                // A ref holding a comma keeps only its second part, so "a,b" gives "b".
                if (ref.contains(",")) {
                    ref = ref.split(",")[1];
                }
                try {
                    MainEntityType dt = EntityMetadataCache.getDataEntityType(ref);
                    String formName = dt.getDisplayName().getLocaleValue();
                    StringBuilder name = new StringBuilder();
                    // Example: with root "$order", ref form "customer" named Customer and field
                    // "cust" named Buyer, the node is named "[Customer]Buyer" and its value is
                    // "$order.customer[cust]".
                    name.append("[").append(formName).append("]").append(fieldName);
                    String value = root.getValue() + "." + ref + "[" + map.get("field") + "]";
                    NoCodeTreeNode node = new NoCodeTreeNode(name.toString(), value, root.getValue(), new ArrayList<>());
                    root.getChildren().add(node);
                } catch (Exception e) {
                    log.warn(e);
                }
            }
        }
    }

    private JSONArray buildRefPropDisplayData(String billEntityId, String itemKey) {
        JSONArray data = new JSONArray();
        String entityId = this.getPageCache().get(ENTITY_ID);
        FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(billEntityId);
        // Lists the referenced form's fields except rich text, graphic display, attachment and
        // image upload, bill number and entry fields.
        List<ShowColumnInfo> showColumns = fieldTreeBuilder
            .withFeature(FieldTreeBuilder.Feature.AttachmentDetail,
                FieldTreeBuilder.Feature.UseRealType).withoutFieldTypes(
                FieldTreeBuilder.FieldType.NoCodeRichTextField, FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField,
                FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField,
                FieldTreeBuilder.FieldType.NoCodeImageUploadField, FieldTreeBuilder.FieldType.NoCodeBillNoField,
                FieldTreeBuilder.FieldType.EntryField)
            .build();
        if (showColumns != null && !showColumns.isEmpty()) {
            for (ShowColumnInfo showColumn : showColumns) {
                // When a field refers to its own form, the field being edited (itemKey) is left
                // out of its own display choices.
                if (billEntityId.equalsIgnoreCase(entityId)
                    && StringUtils.isNotBlank(itemKey)
                    && itemKey.equalsIgnoreCase(showColumn.getId())) {
                    continue;
                }
                DispProp dispProp = new DispProp();
                dispProp.setProperyKey(showColumn.getId());
                dispProp.setPropertyCaption(showColumn.getCaption());
                data.add(dispProp);
            }
        }
        // Extra fields for ref-bill display are added after the listed columns, including when the
        // column list is empty.
        ListConfigUtils.addExtraFieldsForRefBill(billEntityId, data);
        return data;
    }

    private boolean checkBillEntityIdValid(String billEntityId) {
        return NcEntityTypeUtil.isFormExist(billEntityId);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doCall(DesignerCallEvent e) {


        // The action ids are checked one after another rather than with else, but they differ, so
        // at most one branch runs per call.
        if (CALL_ACTION_CAN_SWITCH_FIELD_TYPES.equalsIgnoreCase(e.getActionId())) {
            //参数为字段key与字段类型交替排列的列表，返回各字段可转换的字段类型
            List<String> fieldKeys = (List<String>) e.getParam();
            // An empty list sends no reply. Identical key lists within one thread reuse the cached
            // answer; for example, ["f1","NoCodeTextField"] is cached under
            // "nc.canSwitch.f1.NoCodeTextField".
            if(!fieldKeys.isEmpty()){
            String keyStr = String.join(".", fieldKeys);
            Map<String, List<String>> ret =
                (Map<String, List<String>>) ThreadCache.get("nc.canSwitch." + keyStr,
                    () -> getCanSwitchFieldTypes(fieldKeys));
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                CALL_ACTION_SET_SWITCH_FIELD_TYPES, new Object[] {ret});
            }
        }
        if (CALL_ACTION_GET_TRIGGER_PROCESS.equalsIgnoreCase(e.getActionId())) {
            // Processes are looked up with the entity id as the entity number.
            String entityId = getEntityId();
            List<Map<String,Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(entityId);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                CALL_ACTION_SET_TRIGGER_PROCESS, new Object[] {ret});
        }
        if (CALL_ACTION_GET_INPUT_CONTENT.equalsIgnoreCase(e.getActionId())) {
            // Reduces a tree path to a form id. For example, "$order.customer[cust]" gives
            // "customer" and "$order" gives "order". A dotted path must contain "[" in its last
            // part.
            String target = (String) e.getParam();
            if(StringUtils.isEmpty(target)){
                String errorMsg = ResManager.loadKDString("当前字段中的属性“%s”不可为空。", "NoCodeFormDesignerPlugin_12", BOS_NOCODE_FORMPLUGIN, BOS_NOCODE_FORMPLUGIN);
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(),
                    errorMsg);
                return;
            }
            if (target.contains(".")) {
                String[] split = target.split("\\.");
                target = split[split.length - 1];
                target = target.substring(0, target.indexOf('['));
            }
            if (target.contains("$")) {
                target = target.replace("$", "");
            }
            boolean valid = this.checkBillEntityIdValid(target);
            if (valid) {
                // The saved designer metadata of the target form is sent, not any unsaved content.
                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(target);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(),
                    CALL_ACTION_SET_INPUT_CONTENT, new Object[]{metadata});
            } else {
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(),
                    ResManager.loadKDString("表单不存在，可能已经被删除。", "NoCodeFormDesignerPlugin_3", BOS_NOCODE_FORMPLUGIN));
            }
        }

    }

    private Map<String, List<String>> getCanSwitchFieldTypes(List<String> fieldKeys) {
        // The list alternates key and type, so it holds size/2 pairs rounded down: 4 entries give
        // 2 pairs, 5 give 2 and the last key is dropped. A single entry stays 1, and its type is
        // read as null.
        int size = fieldKeys.size();
        if(size>1)
            size = Math.floorDiv(size,2);//向下取整

        Map<String, List<String>> ret = new HashMap<>(size);
        String entityId = this.getPageCache().get(ENTITY_ID);

        // Works on the entity's saved metadata, so fields added in the designer but not yet saved
        // are not found and get no entry in the result.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId,MetaCategory.Entity);
        DomainModelType domainModelType = getNoCodeDomainModelType(entityId, true);
        // The db route cached at load wins; a blank one falls back to the route key of the entity
        // metadata.
        String dbRoute = this.getPageCache().get(DB_ROUTE_R);
        if(StringUtils.isBlank(dbRoute)){
            dbRoute = entityMetadata.getDBRouteKey();
        }
        //表和字段映射关系
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        //所有可选字段类型
        List<ElementType> allFieldElementTypes = getAllFieldElementTypes(domainModelType);

        for (int i = 0; i < size; i++) {
            String fieldKey = fieldKeys.get(i * 2);
            String fieldTypeFromClient = fieldKeys.size() <= (i * 2) + 1 ? null : fieldKeys.get(i * 2 + 1);
            String tableName ;
            Field<?> field;
            String searchKey = fieldKey;
            //引用表格按其引用字段查找
            if("NoCodeRefBillTable".equals(fieldTypeFromClient)){
                Optional<EntityItem<?>> optional = entityMetadata.getItems().stream()
                        .filter(e -> fieldKey.equals(e.getKey())).findFirst();
                if(optional.isPresent()){
                    NoCodeRefBillTable item = (NoCodeRefBillTable)optional.get();
                    searchKey = item.getRefBillKey();
                    fieldTypeFromClient = NOCODE_MUL_REF_BILL_FIELD;
                }
            }
            Tuple<String, Field<?>> tableFieldInfo = getTableFieldInfo(searchKey,entitys);
            tableName = tableFieldInfo.item1;
            field = tableFieldInfo.item2;
            // A field that cannot be found gets no entry in the result, rather than an empty list.
            if (field == null) {
                continue;
            }
            List<String> theFldCanSwitchTypes =new ArrayList<>(10);

            //表单是否存在数据
            boolean existData = existBizValue(field, tableName, dbRoute);
            // With stored data, only types that share the field's CompatibleType are offered.
            // Without data, every type is offered except the field's own type and the date-number
            // and date-refbill pairs.
            if(existData){
                //兼容的所有类型
                List<ElementType> compatibleFieldElementTypes =
                    getCompatibleFieldElementTypes(field, fieldTypeFromClient, allFieldElementTypes);
                for (ElementType allFieldElementType : compatibleFieldElementTypes) {
                    theFldCanSwitchTypes.add(allFieldElementType.getId());
                }
            }else{
                //所有不冲突类型
                List<ElementType> fieldElementTypes =
                    getAllOtherFieldElementTypes(field, fieldTypeFromClient, allFieldElementTypes);
                for (ElementType fieldElementType : fieldElementTypes) {
                    theFldCanSwitchTypes.add(fieldElementType.getId());
                }
            }
            // Looked up by the key that the client sent, not by the ref-bill key that was
            // substituted for a table.
            boolean isEntryField = isEntryField(fieldKey, entityMetadata);
            if(isEntryField){
                // 明细不允许使用 多行文本类型
                theFldCanSwitchTypes.removeIf(t -> t.equalsIgnoreCase("NoCodeRichTextField"));
            }
            ret.put(fieldKey, theFldCanSwitchTypes);
        }
        return ret;
    }

    private boolean isEntryField(String fieldKey, EntityMetadata entityMetadata) {
        // True only when the field exists, has a parent id, and that parent is an entry of the
        // entity.
        Field<?> fieldByKey = entityMetadata.getFieldByKey(fieldKey);
        if (fieldByKey == null) {
            return false;
        }
        if (StringUtils.isBlank(fieldByKey.getParentId())) {
            return false;
        }
        EntryEntity entry = entityMetadata.getEntryById(fieldByKey.getParentId());
        return entry != null;
    }

    //不限制字段是否依赖数据
    private static List<ElementType> getAllFieldElementTypes(DomainModelType domainModelType){
        // Field element types of the general-content category come first, then those of the
        // biz-content category. Non-field and non-implemented types are skipped, and a missing
        // category adds nothing.
        List<ElementType> result =new ArrayList<>(10);
        Category categoryGeneral = domainModelType.getCategories().stream()
                .filter((c) ->  CATEGORY_GENERAL_CONTENT.equalsIgnoreCase(c.getId()))
                .findFirst().orElse(null);
        if(categoryGeneral!=null){
            for (ElementType elementType : categoryGeneral.getElementTypes()) {
                if (!"Field".equalsIgnoreCase(elementType.getBaseType())
                        ||  CommonConstants.isNonImplElement(elementType.getId())) {
                    //不显示非字段及非实现的ElementType
                    continue;
                }
                result.add(elementType);
            }
        }
        Category categoryBiz = domainModelType.getCategories().stream()
                .filter((c) ->  CATEGORY_BIZ_CONTENT.equalsIgnoreCase(c.getId()))
                .findFirst().orElse(null);
        if(categoryBiz!=null){
            for (ElementType elementType : categoryBiz.getElementTypes()) {
                if (!"Field".equalsIgnoreCase(elementType.getBaseType())
                        ||  CommonConstants.isNonImplElement(elementType.getId())) {
                    //不显示非字段及非实现的ElementType
                    continue;
                }
                result.add(elementType);
            }
        }
        return result;
    }

   private Tuple<String, Field<?>> getTableFieldInfo(String fieldKey,List<Entity<?, ?>> entitys) {
       String tableName = null;
       Field<?> field = null;

       // Matches the key ignoring case in every entity. The outer loop does not stop at a match,
       // so a match in a later entity replaces an earlier one.
       for (Entity<?, ?> entity : entitys) {
           List<EntityItem<?>> items = entity.getItems();
           for (EntityItem<?> item : items) {
               if (fieldKey.equalsIgnoreCase(item.getKey())) {
                 //明细中引用字段的是引用表格，不是引用字段
                    if(item instanceof NoCodeRefBillTable){
                        // A key that names a ref-bill table returns the pair found so far, which
                        // is (null, null) unless an earlier entity already matched.
                        return new Tuple<>(tableName, field);
                    }
                   field = (Field<?>) item;
                   if(entity instanceof NoCodeRefBillTable){
                       NoCodeRefBillTable table=(NoCodeRefBillTable)entity;
                       // Fields inside a ref-bill table are stored in the referenced form's table,
                       // for example "t_nc_orders" for BillEntityIdEx "orders".
                       tableName = "t_nc_" + table.getBillEntityIdEx();
                   }else{
                       tableName = field.getTableName(entity);
                   }
                   break;
               }
           }
       }

       return new Tuple<>(tableName, field);
   }

    /**
     * 是否存在数据
     * @return
     */
    private boolean existBizValue(Field<?> field, String tableName,String dbRoute){
        // Reports whether any row gives the field a value, by probing one row. A blank table name,
        // a missing schema, an empty column list, a null field, or a column absent from the schema
        // all give false.
        if (StringUtils.isBlank(tableName)) {
            return false;
        }
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbRoute, tableName, false);
        if (table == null || table.getColumns().isEmpty() || field == null) {
            return false;
        }
        String fieldName = field.getFieldName();
        // A date range is checked through its start-date column. An attachment field is checked
        // through its own table instead.
        if(field instanceof NoCodeDateRangeField){
            fieldName = ((NoCodeDateRangeField)field).getStartDateFieldName();
        }else if(field instanceof IAttachmentField){
            return existBizValue2AttachmentField((IAttachmentField)field, dbRoute);
        }
        if(StringUtils.isBlank(fieldName) || table.getColumns().get(fieldName) == null){
            return false;
        }
        String whereClause;
        // Decimal, basedata and ref-bill columns treat 0 as empty. For example, a decimal column
        // holding only 0 and NULL gives false.
        if(field instanceof DecimalField){
            whereClause = String.format("isnull(%s,0) <> 0", fieldName);
        }else if((field instanceof BasedataField) || (field instanceof RefBillField)){
            whereClause = String.format("isnull(%s,0) <> 0", fieldName);
        }else{
            whereClause = fieldName + " is not null";
        }
        // Example: "select top 1 fqty from t_x where isnull(fqty,0) <> 0;". The "top 1" and
        // "isnull" forms are given to the database of this route as they are.
        String sql = String.format("select top 1 %s from %s where %s;", fieldName, tableName,whereClause);
        return (boolean) DB.query(new DBRoute(dbRoute), sql, null, (ResultSet rs) -> {
            if (rs.next()) {
                return true;
            }
            return false;
        });
    }

    private boolean existBizValue2AttachmentField(IAttachmentField attachmentField,String dbRoute){
        // Any row in the attachment field's table counts as data, whichever form record it belongs
        // to.
        String sql = String.format("select top 1 fpkid from %s ;", attachmentField.getTableName());
        return (boolean) DB.query(new DBRoute(dbRoute), sql, null, (ResultSet rs) -> {
            if (rs.next()) {
                return true;
            }
            return false;
        });
    }

    /**
     * 转换后不会出现错误
     * @param field
     * @param fieldTypeFromClient
     * @param allFieldElementTypes
     * @return
     */
    private List<ElementType> getAllOtherFieldElementTypes(Field<?> field, String fieldTypeFromClient,
                                                  List<ElementType> allFieldElementTypes) {
        // Starts from all field types and drops the field's own type and the pairs that
        // isIncompatibleEvenNoData rejects. When the field's type cannot be resolved, nothing is
        // offered.
        List<ElementType> result =new ArrayList<>(allFieldElementTypes.size());
        ElementType currentFieldElementType =
                getElementTypeByField(field, fieldTypeFromClient, allFieldElementTypes);
        if (currentFieldElementType == null ) {
            return result;
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            if (fieldElementType.getId().equalsIgnoreCase(currentFieldElementType.getId())) {
                //字段本身类型排除
                continue;
            }
            if((isIncompatibleEvenNoData(currentFieldElementType, fieldElementType))){
                //字段不存在数据也能确定显然无法转换的类型排除
                continue;
            }
            result.add(fieldElementType);
        }
        return result;
    }

    /**
     * 注意：只适用于没数据的情况，等同于不能直接转换的类型
     * @param srcElement
     * @param targetElement
     * @return
     */
    private boolean isIncompatibleEvenNoData(ElementType srcElement,ElementType targetElement){
        // Either side lacking a CompatibleType counts as convertible. Only date to number, number
        // to date, date to refbill and refbill to date are rejected, compared ignoring case.
        if (srcElement == null || srcElement.getAccept() == null
                || !srcElement.getAccept().containsKey(COMPATIBLE_TYPE)
                || targetElement == null || targetElement.getAccept() == null
                || !targetElement.getAccept().containsKey(COMPATIBLE_TYPE)) {
            return false;
        }
        String srcCompatibleType = (String)srcElement.getAccept().get(COMPATIBLE_TYPE);
        String targeCompatibleType = (String)targetElement.getAccept().get(COMPATIBLE_TYPE);

        //日期 数字
        if (COMPATIBLE_TYPE_DATE.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_NUMBER.equalsIgnoreCase(targeCompatibleType)
                || COMPATIBLE_TYPE_NUMBER.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_DATE.equalsIgnoreCase(targeCompatibleType)) {
            return true;
        }

        //日期 引用
        if (COMPATIBLE_TYPE_DATE.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(targeCompatibleType)
                || COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(srcCompatibleType) && COMPATIBLE_TYPE_DATE.equalsIgnoreCase(targeCompatibleType)) {
            return true;
        }
        return false;
    }

    /**
     * 获取字段当前和兼容的类型
     * @param field
     * @param fieldTypeFromClient
     * @param allFieldElementTypes
     * @return
     */
    private List<ElementType> getCompatibleFieldElementTypes(Field<?> field, String fieldTypeFromClient,
                                            List<ElementType> allFieldElementTypes) {
        List<ElementType> result =new ArrayList<>(allFieldElementTypes.size());
        ElementType currentFieldElementType =
            getElementTypeByField(field, fieldTypeFromClient, allFieldElementTypes);
        // A current type with no CompatibleType, or a refbill type, gets an empty list. Otherwise
        // every other type with the same CompatibleType is returned; for example, a number field
        // gets the other number types.
        if (currentFieldElementType == null || currentFieldElementType.getAccept() == null
            || !currentFieldElementType.getAccept().containsKey(COMPATIBLE_TYPE)) {
            //不含CompatibleType的不允许转换
            return result;
        }
        //当前兼容类型
        String compatibleType = (String)currentFieldElementType.getAccept()
            .get(COMPATIBLE_TYPE);
        if(COMPATIBLE_TYPE_REFBILL.equalsIgnoreCase(compatibleType)){
            return result;
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            //兼容类型不为空，且兼容类型相同
            Map<String, Object> accept = fieldElementType.getAccept();
            if (accept != null
                && accept.containsKey(COMPATIBLE_TYPE)
                && !fieldElementType.getId().equalsIgnoreCase(currentFieldElementType.getId()) //字段本身类型排除
                && compatibleType.equalsIgnoreCase((String)accept.get(COMPATIBLE_TYPE))) {
                result.add(fieldElementType);
            }
        }
        return result;
    }



    private ElementType getElementTypeByField(Field<?> field, String fieldTypeFromClient,
                                                    List<ElementType> allFieldElementTypes) {
        // The type name the client sent wins. Without one, the field's class simple name is
        // matched against element type ids ignoring case, and null is returned when nothing
        // matches.
        String fieldTypeName = fieldTypeFromClient;
        if (StringUtils.isBlank(fieldTypeName)) {
            fieldTypeName = field.getClass().getSimpleName();
        }
        for (ElementType fieldElementType : allFieldElementTypes) {
            if (fieldElementType.getId().equalsIgnoreCase(fieldTypeName)) {
                return fieldElementType;
            }
        }
        return null;
    }


    public void getFilterItemLook(NoCodeFilterConfigEvent arg) {
        try {
            // The remote service gets the real form id and the event parameters. The event is
            // added to the result, and any failure is shown as a notification with its message.
            Map<String, Object> result =
                (Map<String, Object>) DispatchApiServiceHelper.invokeApiService(
                    "kd.bos.nocode.servicehelper", "nocode_sys",
                    RestApiWrap.class.getSimpleName(), "getFilterItemLook", new Object[] {
                        arg.getRealFormId(), arg.getParam()});
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_FILTERITEMLOOK,
                new Object[] {result});
        } catch (Exception e) {
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
        }
    }

    public void listconfig(NoCodeFilterConfigEvent arg) {
        try {
            // 判定是否是表单
            if(NcEntityTypeUtil.isFormExist(arg.getRealFormId())) {
                Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper
                        .invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys",
                                RestApiWrap.class.getSimpleName(), "listConfig",
                                new Object[] { arg.getRealFormId(), arg.getParam() });
                result.put(ARGS, arg);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTCONFIG,
                        new Object[] {result});
            }
        } catch (Exception e) {
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
        }
    }

    private String listTree_formId;

    /**
     * 首选通过表单id获取 并构造下拉树
     * @param arg
     */
    public void listTreeConfig(NoCodeFilterConfigEvent arg){

        try {

            // Columns come from the saved form when the event names an existing one. Otherwise
            // they come from the live designer content, and failing that from the cached entity
            // id. Each path builds four levels with the same features.
            String formId = arg.getRealFormId();
            String finalFormId = formId;
            String sourceType = arg.getParam().get("sourceType") == null ? null : (String)arg.getParam().get("sourceType");
            List<ShowColumnInfo> showColumns = null;
            if(StringUtils.isNotBlank(formId) && NcEntityTypeUtil.isFormExist(formId)){
                listTree_formId = formId;
                FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
                showColumns = fieldTreeBuilder
                        .withFeature(
                                FieldTreeBuilder.Feature.GroupContainer,
                                FieldTreeBuilder.Feature.AttachmentDetail,
                                FieldTreeBuilder.Feature.ExpMulRefBill,
                                FieldTreeBuilder.Feature.UseRealType)
                        .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField,
                                FieldTreeBuilder.FieldType.EntryField)
                        .withCustomInfo((ctx) -> {
                            // The event's original form id is passed to customInfo as the root
                            // form on every path, even when the columns come from the designer
                            // content or the cached entity id.
                            customInfo(finalFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), null, isFormula(sourceType));
                        }, false, null)
                        .withLevel(4)
                        .build();
            }else{
                NoCodeFormDesigner designer = this.getView().getControl(NO_CODE_FORM_DESIGNER);
                Map<String, Object> content = designer.getContent();
                if(content != null){
                    NoCodeDesignerData designerData = new NoCodeDesignerData();
                    // The live designer content is changed in place by both fix-ups, then merged
                    // with the old snapshot and converted to a NoCodeModel form metadata.
                    this.fixupContent(content);
                    Map<String, Object> oldContentMap = getOldContent();
                    Map<String, Object> fixupedContent = designerData.fixupContent(content, oldContentMap);
                    FormMetadata formMeta = (FormMetadata) designerData.convertTo(fixupedContent, "NoCodeModel");
                    FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formMeta);
                    showColumns = fieldTreeBuilder
                        .withFeature(
                            FieldTreeBuilder.Feature.GroupContainer,
                            FieldTreeBuilder.Feature.AttachmentDetail,
                            FieldTreeBuilder.Feature.ExpMulRefBill,
                            FieldTreeBuilder.Feature.UseRealType)
                        .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField,
                            FieldTreeBuilder.FieldType.EntryField)
                        .withCustomInfo((ctx) -> {
                            customInfo(finalFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), null, isFormula(sourceType));
                        }, false, null)
                        .withLevel(4)
                        .build();
                }else{
                    formId = this.getPageCache().get(ENTITY_ID);
                    FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
                    showColumns = fieldTreeBuilder
                        .withFeature(
                            FieldTreeBuilder.Feature.GroupContainer,
                            FieldTreeBuilder.Feature.AttachmentDetail,
                            FieldTreeBuilder.Feature.ExpMulRefBill,
                            FieldTreeBuilder.Feature.UseRealType)
                        .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField,
                            FieldTreeBuilder.FieldType.EntryField)
                        .withCustomInfo((ctx) -> {
                            customInfo(finalFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), null, isFormula(sourceType));
                        }, false, null)
                        .withLevel(4)
                        .build();
                }
            }
            // Runs before the empty check below, on the whole tree including children.
            handleEncryptOrDesensitizeField(showColumns);

            // An empty column list sends no reply at all.
            if (showColumns == null || showColumns.isEmpty()) {
                return;
            }

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> result = new HashMap<>();
            result.put(ARGS, arg);
            result.put(DATA, showColumns);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETLISTTREECONFIG, new Object[] {result});
        }  catch (Exception e) {
            log.warn(e);
            // A blank exception message is replaced by the stack trace text so that the
            // notification is never empty.
            String msg = e.getMessage();
            if (StringUtils.isBlank(msg)) {
                msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), msg);
        }
    }

    private boolean isFormula(String sourceType) {
        return "formula".equals(sourceType);
    }

    private static void handleEncryptOrDesensitizeField(List<ShowColumnInfo> showColumns) {
        // A desensitized field gets an empty compareTypes list. An encrypted field gets the
        // compare types registered under "13". When both flags are set, the desensitize rule wins.
        // Children in the option map are handled recursively.
        showColumns.forEach(sc -> {
            // 脱敏字段
            if (sc.getOption().containsKey("isDesensitizeField")) {
                sc.getOption().put("compareTypes", new ArrayList<>(0));
            }
            // 加密字段
            else if (sc.getOption().containsKey("isEncryptField")) {
                sc.getOption().put("compareTypes", NoCodeFilterMetadata.get().getCompareTypes("13"));
            }
            List<ShowColumnInfo> children = (List<ShowColumnInfo>) sc.getOption().get("children");
            if(CollectionUtils.isNotEmpty(children)){
                handleEncryptOrDesensitizeField(children);
            }
        });
    }

    private List<ShowColumnInfo> getShowColumns(String formId, String parentKey, boolean isFormula, String rootFormId) {
        // Builds the column tree of a referenced form. rootFormId and parentKey reach customInfo
        // so that nested ref-bill columns know the top form and their depth.
        FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
        return fieldTreeBuilder
                .withRootFormId(rootFormId)
                .withFeature(
                        FieldTreeBuilder.Feature.GroupContainer,
                        FieldTreeBuilder.Feature.AttachmentDetail,
                        FieldTreeBuilder.Feature.ExpMulRefBill,
                        FieldTreeBuilder.Feature.UseRealType)
                .withoutFieldTypes(FieldTreeBuilder.FieldType.NoCodeBillNoField,
                        FieldTreeBuilder.FieldType.EntryField)
                .withCustomInfo((ctx) -> {
                    customInfo(rootFormId, ctx.getField(), ctx.getFormMeta(), ctx.getInfo(), parentKey, isFormula);
                }, false, parentKey)
                .withLevel(4)
                .build();
    }

    private void customTableInfo2(String rootFormId, INoCodeRefBillField refBillField, FormMetadata formMeta, ShowColumnInfo info, String parentKey, boolean isFormula) {
        // Expansion stops at depth three. For example, a null key or "a.b" (two parts) expands,
        // while "a.b.c" does not; the draft flag below is set in either case.
        boolean isNeedExp = parentKey == null || parentKey.split("\\.").length < 3;

        // A blank or missing referenced form marks the column isDraftField.
        if(StringUtils.isBlank(refBillField.getBillEntityId()) || !NcEntityTypeUtil
            .isFormExist(refBillField.getBillEntityId())){
            // 为草稿表单字段
            info.getOption().put("isDraftField", true);
        }
        if(!isNeedExp){
            return;
        }
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        String tableId = null;
        String tableKey = refBillField.getRefTableKey();
        // The table item is the entity item whose key equals the field's ref table key. When it is
        // missing, or it has no child items, the column is left as it is.
        Optional<EntityItem<?>> tableOpt = entityMetadata.getItems().stream()
                .filter(i -> i.getKey().equals(tableKey)).findFirst();
        if(!tableOpt.isPresent()){
            return;
        }
        NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)tableOpt.get();
        tableId = refBillTable.getId();
        info.getOption().put("sourceForm", refBillTable.getSourceForm());
        List<EntityItem<?>> tableItems = new ArrayList<>(10);
        for (EntityItem<?> item : entityMetadata.getItems()) {
            if(tableId != null && tableId.equalsIgnoreCase(item.getParentId())){
                tableItems.add(item);
            }
        }

        if(tableItems.isEmpty()){
            return;
        }
        // A type caption holding "[]" gets the field's name put between the brackets.
        if(info.getTypeCaption().indexOf("[]") != -1){
            String typeCaption = info.getTypeCaption().replace("[]", "["+refBillField.getName().toString()+"]");
            info.setTypeCaption(typeCaption);
        }
        // Formula mode turns the column into the table itself (type NoCodeRefBillTable, id = table
        // key) and builds children from the table's own items.
        if(isFormula){
            info.setType("NoCodeRefBillTable");
            info.setId(tableKey);
            parentKey = parentKey == null ? refBillTable.getKey() : parentKey +"."+ refBillTable.getKey();
            if(parentKey.split("\\.").length >= 3){
                return;
            }
            if(NcEntityTypeUtil.isFormExist(refBillField.getBillEntityId())) {
                List<ShowColumnInfo> refColumns = getShowColumns(refBillField.getBillEntityId(), parentKey, true, rootFormId);
                List<ShowColumnInfo> resColumns = new ArrayList<>();
                for (EntityItem<?> item : tableItems) {
                    //日期区间式处理
                    if (item instanceof NoCodeDateRangeField) {
                        NoCodeDateRangeField dateRangeField = (NoCodeDateRangeField)item;
                        String startKey = dateRangeField.getStartDateFieldKey();
                        if(StringUtils.isNotBlank(item.getParentId())){
                            // Table item keys carry a suffix of "_" plus the lowercased table id.
                            // It is removed here to find the referenced form's columns; for
                            // example, a parent id "TB1" removes "_tb1".
                            startKey = startKey.replace("_"+item.getParentId().toLowerCase(), "");
                        }
                        String endKey = dateRangeField.getEndDateFieldKey();
                        if(StringUtils.isNotBlank(item.getParentId())){
                            endKey = endKey.replace("_"+item.getParentId().toLowerCase(), "");
                        }
                        for (ShowColumnInfo refColumn : refColumns) {
                            if (refColumn.getId().equalsIgnoreCase(startKey)) {
                                refColumn.setId(dateRangeField.getStartDateFieldKey());
                                refColumn.setCaption(item.getName() == null ? StringUtils.EMPTY
                                    : item.getName().toString() + ResManager.loadKDString(".开始", "NoCodeFormDesignerPlugin_13", BOS_NOCODE_FORMPLUGIN));
                                resColumns.add(refColumn);
                                setIdWithParentKey(refColumn, parentKey, null);
                            } else if (refColumn.getId().equalsIgnoreCase(endKey)) {
                                refColumn.setId(dateRangeField.getEndDateFieldKey());
                                refColumn.setCaption(item.getName() == null ? StringUtils.EMPTY
                                    : item.getName().toString() + "." + ResManager.loadKDString("结束", "NoCodeFormDesignerPlugin_14", BOS_NOCODE_FORMPLUGIN));
                                resColumns.add(refColumn);
                                setIdWithParentKey(refColumn, parentKey, null);
                            }
                        }
                    } else {
                        boolean isExists = false;
                        for (ShowColumnInfo refColumn : refColumns) {
                            // Example: with table id tb1, the referenced column "amount" matches
                            // the item "amount_tb1". It takes that id and the item's name, and
                            // then gets the parent-key prefix.
                            if ((refColumn.getId()+"_"+tableId).equalsIgnoreCase(item.getKey())) {
                                refColumn.setId(item.getKey());
                                refColumn.setCaption(item.getName() == null ? StringUtils.EMPTY : item.getName().toString());
                                resColumns.add(refColumn);
                                setIdWithParentKey(refColumn, parentKey, null);
                                NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                                isExists = true;
                                break;
                            }
                        }
                        // An item with no matching column in the referenced form is built from the
                        // table's own field definition instead.
                        if (!isExists) {
                            Field<?> field = findField(entityMetadata, item.getKey());
                            ShowColumnInfo refColumn = addCustomInfo(
                                rootFormId, field, formMeta, parentKey, resColumns
                            );
                            NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                        }
                    }
                }
                info.getOption().put("children", resColumns);
            } else {
                // When the referenced form no longer exists, children come only from the table's
                // fields. A date range expands into its key plus "_startdate" and its key plus
                // "_enddate".
                List<ShowColumnInfo> resColumns = new ArrayList<>();
                for (EntityItem<?> item : tableItems) {

                    if (item instanceof NoCodeDateRangeField) {
                        Field<?> startField = findField(entityMetadata, item.getKey() + "_startdate");
                        addCustomInfo(rootFormId, startField, formMeta, parentKey, resColumns);
                        Field<?> endField = findField(entityMetadata, item.getKey() + "_enddate");
                        ShowColumnInfo refColumn = addCustomInfo(
                            rootFormId, endField, formMeta, parentKey, resColumns
                        );
                        NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
                        continue;
                    }
                    Field<?> field = findField(entityMetadata, item.getKey());
                    ShowColumnInfo refColumn = addCustomInfo(
                        rootFormId, field, formMeta, parentKey, resColumns
                    );
                    NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);

                }
                info.getOption().put("children", resColumns);
            }
        }else{
            // Outside formula mode, the field's key extends the parent key. The referenced form's
            // columns become children with that prefix, unless the form is missing or the depth
            // reaches three.
            parentKey = parentKey == null ? refBillField.getKey() : parentKey +"."+ refBillField.getKey();
            if(parentKey.split("\\.").length >= 3){
                return;
            }
            if(StringUtils.isBlank(refBillField.getBillEntityId()) || !NcEntityTypeUtil
                    .isFormExist(refBillField.getBillEntityId())){
                return;
            }
            List<ShowColumnInfo> refColumns = getShowColumns(refBillField.getBillEntityId(), parentKey, false, rootFormId);
            List<ShowColumnInfo> resColumns = new ArrayList<>(refColumns.size());
            for (ShowColumnInfo refColumn : refColumns) {
                resColumns.add(refColumn);
                setIdWithParentKey(refColumn, parentKey, null);
                NcEntityTypeUtil.addAttachmentSubProps(resColumns, refColumn);
            }
            info.getOption().put("children", resColumns);
        }
    }

    private Field<?> findField(EntityMetadata entityMetadata, String fieldKey) {
        // Matches the key exactly, with case, and casts the item to a field. Returns null when no
        // item has the key.
        Optional<EntityItem<?>> first = entityMetadata.getItems().stream().filter(i -> i.getKey().equals(fieldKey)).findFirst();
        if(first.isPresent() ){
            return (Field<?>)first.get();
        }else {
            return null;
        }
    }

    private ShowColumnInfo addCustomInfo(String rootFormId, Field<?> field, FormMetadata formMeta,
                                         String parentKey, List<ShowColumnInfo> resColumns) {

        // A null field adds nothing and returns null.
        if (field == null) {
            log.debug("无效的字段");
            return null;
        }
        // The type from the extension registry wins; NcEntityTypeUtil supplies it when that is
        // blank.
        String dataType = ExtEntityItemTypes.getFieldType(field);
        if(StringUtils.isBlank(dataType)){
            dataType = NcEntityTypeUtil.getDataType(field);
        }
        String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(field);
        ShowColumnInfo columnInfo = new ShowColumnInfo();
        columnInfo.setId(field.getKey());
        columnInfo.setCaption(field.getName() == null ? StringUtils.EMPTY
            : field.getName().toString());
        columnInfo.setVisible(true);
        columnInfo.setType(dataType);
        columnInfo.setTypeCaption(dataTypeCaption);
        // Ref-bill fields carry multi-select, editor, display and target form options. customInfo
        // gets an extended parent key, so it sets only the self-reference and table flags and does
        // not expand the table here.
        if(field instanceof INoCodeRefBillField){
            INoCodeRefBillField refBillField = (INoCodeRefBillField)field;
            columnInfo.getOption().put("isMulti", refBillField.isMultiSelect());
            columnInfo.getOption().put("editorType", NOCODE_MUL_REF_BILL_FIELD);
            columnInfo.getOption().put("displayProp", refBillField.getPropsDisplay());
            columnInfo.getOption().put("billEntityId", refBillField.getBillEntityId());
            customInfo(rootFormId, field, formMeta, columnInfo, parentKey + "." + refBillField.getKey(), true);
        }
        // Added before the prefix is applied, so the caller's list already holds the column when
        // setIdWithParentKey renames it.
        resColumns.add(columnInfo);
        setIdWithParentKey(columnInfo, parentKey, null);
        return columnInfo;
    }

    private void customInfo(String rootFormId, Field<?> field, FormMetadata formMeta, ShowColumnInfo info, String parentKey, boolean isFormula) {
        if(field instanceof INoCodeRefBillField){
            INoCodeRefBillField refBillField = (INoCodeRefBillField)field;
            String showType = refBillField.getShowType();
            // showType "2" is recorded on the column as sourceForm "2" for every reference shown
            // as a table.
            if("2".equals(showType)){
                info.getOption().put("sourceForm", "2");
            }
            // A reference back to the root form is marked refSelf and not expanded, which stops a
            // form that refers to itself from nesting without end.
            if(rootFormId != null && rootFormId.equalsIgnoreCase(refBillField.getBillEntityId())) {
                // 自身关联
                info.getOption().put("refSelf", true);
                return;
            }
            // 表格
            if("2".equals(showType) && !StringUtils.isNotBlank(parentKey)){
                customTableInfo2(rootFormId, refBillField, formMeta, info, parentKey, isFormula);
            }
        }
    }

    private void addAttachmentProp() {
    }

    private static void setIdWithParentKey(ShowColumnInfo column, String parentKey, String tableId) {
        // 已带父级前缀的不再处理
        if(column.getId().startsWith(parentKey) && !column.getId().equalsIgnoreCase(parentKey)){
            return;
        }
        // Example: parent "cust" and id "name" give "cust.name"; with table id "tb1" they give
        // "cust.name_tb1".
        String id = parentKey+"."+column.getId();
        if (StringUtils.isNotEmpty(tableId)) {
            id += "_" + tableId;
        }
        column.setId(id);
        // A group takes the prefixed id itself, but its children are prefixed with the parent key.
        // For example, group g1 under "cust" becomes "cust.g1" while its child x becomes "cust.x".
        if("group".equalsIgnoreCase(column.getType())){
            // 分组不产生新id
            id = parentKey;
        }
        Object optionChildren = column.getOption().get("children");
        if(optionChildren instanceof List){
            List<ShowColumnInfo> refColumns = (List<ShowColumnInfo>) optionChildren;
            if(refColumns != null && !refColumns.isEmpty()) {
                for (ShowColumnInfo refColumn : refColumns) {
                    setIdWithParentKey(refColumn, id, tableId);
                }
            }
        }
    }


    private static boolean propertyPredicate(IDataEntityProperty property) {

        // False for bill number fields and for properties whose parent is an entry type; true for
        // every other property.
        if(property instanceof BillNoField || property.getParent() instanceof EntryType){
            return false;
        }

        return true;

    }



    /**
     * 查询接口
     * @param arg
     */
    public void query(WfDesignerCommonEvent arg) {
        try {
            // The remote query gets the real form id and the event parameters. The event is added
            // to the result, and the reply goes through setQuery. A failure is always logged and
            // is shown only when its message is not blank.
            Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", "nocode_sys", RestApiWrap.class.getSimpleName(), "query", new Object[]{arg.getRealFormId(), arg.getParam()});
            result.put(ARGS, arg);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), CALL_ACTION_SETQUERY, new Object[] {result});
        } catch (Exception ex) {
            if (StringUtils.isNotBlank(ex.getMessage())) {
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), ex.getMessage());
            }
            log.warn(ex);

        }
    }

	/**
	 * 获取SVG连线
	 */
	public void getSvgLine() {
		try {
			// Takes no arguments. The service result is sent to the client method of the same
			// name, with the same error handling as query.
			Map<String, Object> result = (Map<String, Object>) DispatchApiServiceHelper
					.invokeApiService("kd.bos.nocode.servicehelper",
							"nocode_sys", RestApiWrap.class.getSimpleName(),
							"getSvgLine", new Object[] {});
			IClientViewProxy clientViewProxy = this.getView()
					.getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod(this.getDesignerKey(),
					"getSvgLine",
					new Object[] { result });
		} catch (Exception ex) {
			if (StringUtils.isNotBlank(ex.getMessage())) {
				NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(),
						ex.getMessage());
			}
			log.warn(ex);
		}
	}

	private static boolean isNoCodeForm(String formId) {
        return kd.bos.util.StringUtils.isNumeric(formId);
    }

    public void getBizRule(Map<String, Object> data) {
        // Reads the formula rule for one field: the affected keys must equal the field key, with
        // ruletype "1" and valuetype "1".
        String billEntityId = (String) data.get("formId");
        billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
        String fieldKey = (String) data.get("fieldKey");
        QFilter[] qFilters = new QFilter[]{new QFilter("formid", "=", billEntityId),
                new QFilter(AFFECT_FLD_KEYS, "=", fieldKey), new QFilter("ruletype", "=", "1"),
                new QFilter("valuetype", "=", "1")};
        Map<String,Object> map = getDependencyRules(qFilters, fieldKey);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setDefValueForFormula", new Object[]{map});
    }

    private Map<String, Object> getDependencyRules(QFilter[] filters, String fieldKey) {
        String selectFields = "id,expression,affectfldkeys";
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", selectFields, filters);
        Map<String,Object> map = new HashMap<>();
        // Each row overwrites the same four entries, so with several matches the last row wins.
        // With none, an empty map is sent.
        for (DynamicObject obj : collection) {
            map.put("bizRule" ,obj.getString(EXPRESSION));
            map.put("bizRuleId",obj.getPkValue());
            map.put("fieldKey" , fieldKey);
            map.put(AFFECT_FLD_KEYS,obj.getString(AFFECT_FLD_KEYS));
        }
        return map;
    }

    private List<Map<String, Object>> getRules(String billEntityId, QFilter[] filters, String fieldKey, int type) {
        String selectFields = "id,name,expression,depfldkeys,trueaction,affectfldkeys";
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", selectFields, filters);
        List<DynamicObject> rules;
        // With a field key, rules whose dependency keys contain it come first, then rules whose
        // affected keys contain it, then the rest. The contains test is a substring test on the
        // comma-joined column.
        if (StringUtils.isNotBlank(fieldKey)) {
            rules = new ArrayList<>();
            List<DynamicObject> depFldKeys = new ArrayList<>(collection.size());
            List<DynamicObject> affectFldKeys = new ArrayList<>(collection.size());
            List<DynamicObject> otherFldKeys = new ArrayList<>(collection.size());
            for (DynamicObject obj : collection) {
                if (obj.getString(DEP_FLD_KEYS) != null && obj.getString(DEP_FLD_KEYS).contains(fieldKey)) {
                    depFldKeys.add(obj);
                } else if (obj.getString(AFFECT_FLD_KEYS) != null && obj.getString(AFFECT_FLD_KEYS)
                        .contains(fieldKey)) {
                    affectFldKeys.add(obj);
                } else {
                    otherFldKeys.add(obj);
                }
            }
            rules.addAll(depFldKeys);
            rules.addAll(affectFldKeys);
            rules.addAll(otherFldKeys);
        } else {
            rules = collection;
        }
        List<Map<String, Object>> list = new ArrayList<>(rules.size());
        for (DynamicObject obj : rules) {
            Map<String, Object> map = new HashMap<>();
            Object pkId = obj.get("id");
            map.put("ruleId", pkId.toString());
            map.put("ruleName", obj.getString("name"));
            map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));
            String expression = obj.getString(EXPRESSION);
            // For form rules (type 2) a non-blank expression is sent parsed as a list under
            // expression. Otherwise the raw string is sent as ruleInfo.
            if (StringUtils.isNotBlank(expression) && type == 2) {
                map.put(EXPRESSION, SerializationUtils.fromJsonString(expression, List.class));
            } else {
                map.put("ruleInfo", expression);
            }
            String realDepKeys = obj.getString(DEP_FLD_KEYS);
            // For biz rules (type 1), dependency keys that point into table-shown references are
            // rewritten by setRefPropField.
            if (type == 1) {
                realDepKeys = setRefPropField(billEntityId, expression, realDepKeys);
            }
            map.put(DEP_FLD_KEYS, realDepKeys);
            String trueAction = obj.getString("trueaction");
            if (StringUtils.isNotBlank(trueAction)) {
                map.put("trueaction", SerializationUtils.fromJsonString(trueAction, List.class));
            }
            list.add(map);
        }
        return list;
    }

    public void getBizRules(Map<String, Object> data) {
        // Biz rules are ruletype "1" with valuetype "0". The form id is used as given here, while
        // getBizRule and getFormRules first pass it through getRealBillEntityId.
        String billEntityId = (String) data.get("formId");
        QFilter[] qFilters = new QFilter[]{new QFilter("formid", "=", billEntityId), new QFilter("ruletype", "=", "1"),
                new QFilter("valuetype", "=", "0")};
        String fieldKey = data.get("fieldKey") == null ? null : (String) data.get("fieldKey");
        List<Map<String,Object>> list = getRules(billEntityId, qFilters, fieldKey, 1);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setBizRules", new Object[]{list});
    }

    public void getFormRules(Map<String, Object> data) {
        // Form rules are every ruletype "0" row of the form, whatever the valuetype, and are sent
        // with parsed expressions (type 2).
        String billEntityId = (String) data.get("formId");
        billEntityId = NcEntityTypeUtil.getRealBillEntityId(billEntityId);
        QFilter[] qFilters = new QFilter[]{new QFilter("formid", "=", billEntityId), new QFilter("ruletype", "=", "0")};
        String fieldKey = data.get("fieldKey") == null ? null : (String) data.get("fieldKey");
        List<Map<String,Object>> list = getRules(billEntityId, qFilters, fieldKey, 2);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setFormRules", new Object[]{list});
    }

    /**
     * Only the three known messages and error code 5001 produce a notification. Any other
     * KDBizException is thrown on, so the form save stops.
     */
    public void saveBizRule(Map<String, Object> data) {
        try {
            saveRule(data, 1);
        } catch (KDBizException e) {
            keepRuleId(data);
            if ("relationFormId is null".equals(e.getMessage())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要查找的表单。", "NoCodeFormDesignerPlugin_15", BOS_NOCODE_FORMPLUGIN));
            } else if ("filterInfos is null".equals(e.getMessage())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入筛选条件。", "NoCodeFormDesignerPlugin_16", BOS_NOCODE_FORMPLUGIN));
            } else if ("result is null".equals(e.getMessage())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入赋值字段。", "NoCodeFormDesignerPlugin_17", BOS_NOCODE_FORMPLUGIN));
            } else if (e.getErrorCode().getCode().equalsIgnoreCase("5001")) {
                this.getView().showErrorNotification(e.getErrorCode().getMessage());
            } else {
                // The exception stops saveData before the metadata save and before stale rules are
                // deleted. Rules saved earlier in the same call stay saved.
                throw e;
            }
        }
    }

    private void keepRuleId(Map<String, Object> data) {
        // A blank rule id, which is a rule never stored, adds nothing. A stored id must be
        // numeric.
        Object ruleId = data.get("ruleId");
        if (StringUtils.isNotBlank(ruleId)) {
            curRuleIds.add(Long.parseLong(ruleId.toString()));
        }
    }

//  引用字段属性值前端有选择，后端需要转换对应的引用字段key
    private String setRefPropField(String formId, String ruleInfo, String targetKey) {
        // Returns the keys unchanged unless the rule info is JSON with valueType 2 whose
        // value.relationFormId equals the form id, and the designer has content.
        Map<String, Object> valMap ;
        try {
            valMap = (Map<String, Object>) SerializationUtils.fromJsonString(ruleInfo , Map.class);
        }catch (Exception e){
            return targetKey;
        }
        if(!valMap.containsKey("valueType")) {
            return targetKey;
        }
        int valueType = (int)valMap.get("valueType");

        if(valueType != 2) {
            return targetKey;
        }

        Map<String,Object> configs = (Map<String,Object>)valMap.get("value");
        String relateFormId = (String)configs.get("relationFormId");

        if(!formId.equals(relateFormId)){
            return targetKey;
        }

        NoCodeFormDesigner designer = this.getView().getControl(NO_CODE_FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
        if(content == null){
            return targetKey;
        }
        NoCodeDesignerData designerData = new NoCodeDesignerData();
        this.fixupContent(content);
        FormMetadata formMeta = (FormMetadata) designerData.convertTo(content, "NoCodeModel");
        MainEntityType entityType = formMeta.getEntityMetadata().getRootEntity().buildDataEntityType();
        List<String> keys=new ArrayList<>(10);
        String[] array = targetKey.split(",");
        for (String s : array) {
            // A key of the form "ref.prop" whose reference is shown as a table is rewritten to the
            // table property name, ".", the prop, "_" and the lowercased table id. For example,
            // "f1,cust.name" with table tbl and id AB12 gives "f1,tbl.name_ab12".
            if (s.indexOf(".") == -1) {
                keys.add(s);
            } else {
                String[] sp = s.split("\\.");
                //以表格展示的引用字段
                if("2".equals(entityType.getProperty(sp[0]).getCustomProperty("showType"))){
                    INoCodeRefBillProp refProp = (INoCodeRefBillProp) entityType.getProperty(sp[0]);

                    NoCodeRefBillTableProp tableProp =
                            (NoCodeRefBillTableProp)entityType.getProperty(refProp.getRefTableKey());

                    keys.add(tableProp.getName() + "." +sp[1] + "_" + tableProp.getId().toLowerCase());
                }else {
                    keys.add(s);
                }
            }
        }
        return keys.stream().collect(Collectors.joining(","));
    }

    private void saveRule(Map<String, Object> data, int type) {
        // A null rule from genRule saves nothing and records no id.
        NoCodeRuleService ruleService = (NoCodeRuleService) kd.bos.nocode.servicehelper.ServiceFactory.getService("NoCodeRuleService");
        DynamicObject obj = ruleService.genRule(data, type);
        if (obj == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        String ruleInfo = (String) data.get("ruleInfo");
        String realDepKeys = obj.getString(DEP_FLD_KEYS);
        // The rewritten dependency keys go only into the setRuleInfo reply; the rule object is
        // saved with its own keys.
        if(type == 1){
            String formId = (String) data.get("formId");
            realDepKeys = setRefPropField(formId, ruleInfo, realDepKeys);
        }
        map.put(DEP_FLD_KEYS, realDepKeys);
        map.put(AFFECT_FLD_KEYS, obj.getString(AFFECT_FLD_KEYS));
        Object[] objects = SaveServiceHelper.save(new DynamicObject[]{obj});
        Object pk = "";
        // The id is taken from the last saved DynamicObject. It is added to curRuleIds and sent
        // back so that the client holds the stored id.
        for (Object savedObject : objects) {
            if (savedObject instanceof DynamicObject) {
                pk = ((DynamicObject) savedObject).get("id");
            }
        }
        curRuleIds.add(Long.parseLong(pk.toString()));
        map.put("ruleId", pk.toString());
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "setRuleInfo", new Object[]{map});
    }

    public Map<Integer, Integer> getActionLen(List<Map<String, Object>> trueAction) {
        // 创建一个 Map 来存储 actionType 对应的字符数
        Map<Integer, Integer> actionTypeCharacterLengths = new HashMap<>();
        if (trueAction != null) {
            for (Map<String, Object> action : trueAction) {
                if (action.containsKey("actionType")) {
                    Integer actionType = (Integer) action.get("actionType");

                    if (action.containsKey("fieldName")) {
                        List<String> fieldNames = (List<String>) action.get("fieldName");
                        int lengthSum = 0;
                        if (fieldNames != null) {
                            // 计算字段名称的总字符数
                            for (String fieldName : fieldNames) {
                                lengthSum += fieldName.length();
                            }
                        }
                        // 将字符数添加到 Map 中
                        actionTypeCharacterLengths.put(actionType, actionTypeCharacterLengths.getOrDefault(actionType, 0) + lengthSum);
                    }
                }
            }
        }
        return actionTypeCharacterLengths;
    }

    public void saveFormRule(Map<String, Object> data) {
        int len = 0;
        try {
            ArrayList<Map<String, Object>> trueAction = (ArrayList<Map<String, Object>>) data.get("trueAction");
            Gson gson = new Gson();
            // The JSON length of trueAction is limited to 2000 characters, and the computed length
            // is shown in the message. For example, 2001 characters are rejected with "[2001]".
            len = gson.toJson(trueAction).length();
            if (len > 2000) {
                throw new KDBizException("执行选项设置过多");
            }
            saveRule(data, 2);
        } catch (KDBizException e) {
            // The rule's stored id is kept before the message is chosen, so a rule that fails
            // validation is not deleted by saveData.
            keepRuleId(data);
            if ("name is null".equals(e.getMessage())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入规则名称。", "NoCodeFormDesignerPlugin_18", BOS_NOCODE_FORMPLUGIN));
            } else if ("name is too long".equals(e.getMessage())) {
                this.getView().showErrorNotification(ResManager.loadKDString("规则名称最长支持50个字符。", "NoCodeFormDesignerPlugin_19", BOS_NOCODE_FORMPLUGIN));
            } else if (e.getErrorCode().getCode().equalsIgnoreCase("5001") ) {
                this.getView().showErrorNotification(e.getErrorCode().getMessage());
            } else if("执行选项设置过多".equals(e.getMessage())){
                this.getView().showErrorNotification( "您输入的执行内容长度为["+len+"]，超出了最大长度2000字符。请精简内容后再次尝试保存。");
            } else {
                throw e;
            }
        }
    }

    public void deleteFormRule(Long ruleId) {
        // Deletes by primary key, confirms to the user, and tells the client to drop the rule.
        DeleteServiceHelper.delete("bos_nocode_rule", new QFilter[]{new QFilter("id", "=", ruleId)});
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "NoCodeFormDesignerPlugin_20", BOS_NOCODE_FORMPLUGIN));
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "deleteFormRule", new Object[]{ruleId.toString()});

    }

    private String getAppId() {
        return this.getPageCache().get(BIZ_APPID);
    }

    /**
     * Filled only by afterBindData; cacheFallback does not restore it.
     */
    private String getEntityId() {
        return this.getPageCache().get(ENTITY_ID);
    }

    public void deleteBizRule(Map<String, Object> data) {
        Object ruleId = data.get("ruleId");
        // Without a rule id, every formula rule of the form whose affected keys are LIKE the field
        // key is deleted, with no notification and no client reply.
        if (StringUtils.isBlank(ruleId)) {
            String formId = (String) data.get("formId");
            String fieldKey = (String) data.get("fieldKey");
            QFilter[] qFilters = new QFilter[]{new QFilter("formid", "=", formId), QFilter.like(AFFECT_FLD_KEYS, fieldKey),
                    new QFilter("ruletype", "=", "1"), new QFilter("valuetype", "=", "1")};
            DeleteServiceHelper.delete("bos_nocode_rule", qFilters);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_nocode_rule");
            DeleteServiceHelper.delete(entityType, new Object[]{ruleId});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "NoCodeFormDesignerPlugin_20", BOS_NOCODE_FORMPLUGIN));
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "deleteBizRule", new Object[]{ruleId.toString()});
        }
    }

    public void getAvailableAssociationFields(String sourceFormId, String sourceFieldKey, String targetFormId) {
        try {
            List<ShowColumnInfo> list = new ArrayList<>();
            // Field keys of the target form that already have associations, mapped to the source
            // field each is bound to.
            Map<String, String> boundfieldKeys = AssociationServiceHelper.getAssociatedFields(targetFormId);
            FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(targetFormId);
            List<ShowColumnInfo> columnInfos = fieldTreeBuilder
                    .withFeature(FieldTreeBuilder.Feature.AttachmentDetail, FieldTreeBuilder.Feature.UseRealType)
                    .build();
            for (ShowColumnInfo columnInfo : columnInfos) {
                // Candidates are ref-bill columns of the target that point at the source form and
                // have a different key than the source field. An unbound one is offered when no
                // association exists for it; a bound one is offered only when bound to this source
                // field.
                if (NcEntityTypeUtil.isRefBill(columnInfo.getType()) && sourceFormId
                        .equals(columnInfo.getOption().get("billEntityId")) && !sourceFieldKey.equals(columnInfo.getId())) {
                    if (!(boundfieldKeys.containsKey(columnInfo.getId()))) {
                        Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(targetFormId, columnInfo.getId());
                        if (!tuple.item1) {
                            list.add(columnInfo);
                        }
                    } else if (sourceFieldKey.equals(boundfieldKeys.get(columnInfo.getId()))) {
                        list.add(columnInfo);
                    }
                }
            }
            Map<String, Object> result = new HashMap<>();
            // The source field's current association, when there is one, is sent as selected so
            // that the client can preselect it.
            Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(sourceFormId, sourceFieldKey);
            if (tuple.item1) {
                result.put("selected", tuple.item2);
            }
            result.put(DATA, list);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "setAvailableAssociationFields", new Object[]{result});
        } catch (Exception e) {
            log.warn(e);
            String msg = e.getMessage();
            if (StringUtils.isBlank(msg)) {
                msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), msg);
        }

    }

    public void updateAssociation(String sourceFormId, String sourceFieldKey, String targetFormId, String targetFieldKey) {
        try {
            // A blank target form or field key removes the source field's association instead of
            // updating it.
            if (StringUtils.isBlank(targetFormId) || StringUtils.isBlank(targetFieldKey)){
                AssociationServiceHelper.deleteAssociation(sourceFormId, sourceFieldKey);
            } else {
                AssociationServiceHelper.updateAssociation(sourceFormId, sourceFieldKey, targetFormId, targetFieldKey);
            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            Map result = new HashMap<>();
            result.put("state", "success");
            clientViewProxy.invokeControlMethod(getDesignerKey(), "updateAssociation",
                    new Object[]{result});
        } catch (Exception e) {
            // The "target already has data" failure is replied to the client. Other errors are
            // shown as a notification.
            if ("targetFieldKey has data".equals(e.getMessage())) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                Map result = new HashMap<>();
                result.put("state", "failure");
                result.put(MESSAGE, ResManager.loadKDString("表单内容已存在数据，无法关联。", "NoCodeFormDesignerPlugin_21", BOS_NOCODE_FORMPLUGIN));
                clientViewProxy.invokeControlMethod(getDesignerKey(), "updateAssociation",
                        new Object[]{result});
            } else {
                NcErrorUtil.showErrorNotificationDuplicatePerTrace(this.getView(), e.getMessage());
            }
        }

    }

    public void getDesignerMetadata(String formId) {
        // Forms that do not exist get no reply.
        if (NcEntityTypeUtil.isFormExist(formId)) {
            Map<String, Object> formData = FormMetadataUtils.getMetadataById(formId);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "loadDesignerMetadata", new Object[]{formData});
        }
    }
}
