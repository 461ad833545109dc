// Stand-in for the platform's interface kd.bos.entity.datamodel.IDataModel.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
    boolean isDataLoaded();

    void updateCache();

    void setValue(String key, Object value);

    Object getValue(String key);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    MainEntityType getDataEntityType();
}
