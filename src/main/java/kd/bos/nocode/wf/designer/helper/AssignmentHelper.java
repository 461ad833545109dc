/*
 * Finds which form field an update-setting item points at, using the form of the model's start
 * node.
 */
package kd.bos.nocode.wf.designer.helper;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;

public final class AssignmentHelper {
    private AssignmentHelper() {
    }

    /** The field the item updates, on the model's form; null when the form has no such field. */
    public static AssignmentInfo getAssignmentFieldInfoByUpdateBill(UpdateSettingItem item, NoCodeWfMetaData ncMetaData) {
        NoCodeWfNodeStart start = NoCodeWfMetaHelper.getStartNode(ncMetaData);
        // Without a start node, its form id or the item's field there is nothing to look up.
        if (start == null || start.getFormId() == null || item.getField() == null) {
            return null;
        }
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(start.getFormId()).getProperty(item.getField());
        // The display name falls back to the field's own name and the type to "text" when those
        // custom properties are absent; the last argument is always null.
        return prop == null ? null : new AssignmentInfo(prop.getName(), Objects.toString(prop.getCustomProperty("name"), prop.getName()),
                Objects.toString(prop.getCustomProperty("type"), "text"), null);
    }
}
