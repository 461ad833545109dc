// Stand-in runtime: the data model of a view, bound to its form's table; its data entity is one row.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import java.util.List;

public class BillModel implements IBillModel {
    private final String formId;
    private final String pageId;
    private DynamicObject dataEntity;
    private boolean initializing;

    public BillModel(String formId, String pageId) {
        this.formId = formId;
        this.pageId = pageId;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(formId);
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void setValue(String key, Object value) {
        if (dataEntity == null) {
            createNewData();
        }
        dataEntity.set(key, value);
        Journal.add("setValue", pageId, key, value, "dataChanged=" + !initializing);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity == null ? null : dataEntity.get(key);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        // The flag is only journalled and never kept, so nothing can read it back afterwards.
        Journal.add("setDataChanged", pageId, changed);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    @Override
    public void setPKValue(Object pk) {
        if (dataEntity == null) {
            createNewData();
        }
        dataEntity.set("id", pk);
    }

    /** Reads the row of the primary key; a key with no row leaves the model without data. */
    @Override
    public Object load(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, formId);
        return dataEntity;
    }

    @Override
    public void syncDataFromDB(List<String> fieldKeys) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), formId);
        for (String key : fieldKeys) {
            if (row != null) {
                dataEntity.set(key, row.get(key));
            }
        }
    }
}
