// Stand-in for the platform's interface kd.bos.nocode.metadata.INoCodeRefBillField.
package kd.bos.nocode.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface INoCodeRefBillField {
    String getBillEntityId();

    String getRefTableKey();

    LocaleString getName();

    String getKey();

    boolean isMultiSelect();

    Object getPropsDisplay();

    String getShowType();
}
