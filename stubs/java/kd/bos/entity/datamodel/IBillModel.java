// Stand-in for the platform's interface kd.bos.entity.datamodel.IBillModel.
package kd.bos.entity.datamodel;

import java.util.List;

public interface IBillModel extends IDataModel {
    void setPKValue(Object pk);

    Object load(Object pk);

    void syncDataFromDB(List<String> fieldKeys);
}
