/*
 * Checks a participant's configured people against users and designer variables, and builds a
 * fresh ParticipantInfo from them.
 */
package kd.bos.nocode.wf.designer.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public final class ParticipantHelper {
    private ParticipantHelper() {
    }

    /**
     * The participant's items, each valid only while its user (bos_user) or variable still exists, and as persons
     * their user ids and variable expressions.
     */
    public static ParticipantInfo getParticipantInfo(NoCodeWfNode node, ParticipantInfo participant, WfDesignerCtx ctx,
                                                     NoCodeWfMetaData ncMetaData) {
        // The items are the participant's own objects, so the validity set below changes them in
        // place; a missing participant or source list gives an empty result.
        List<ParticipantItem> items = participant == null || participant.getSourceData() == null
                ? new ArrayList<>() : participant.getSourceData();
        for (ParticipantItem item : items) {
            String value = item.getValue();
            // A user value must be all digits before it is parsed and looked up; any other type is
            // valid when its value matches a variable's expression.
            item.setValid("user".equals(item.getType())
                    ? StringUtils.isNumeric(value) && QueryServiceHelper.exists("bos_user", Long.valueOf(value))
                    : value != null && VariableHelper.findVariable(node.getId(), value, ctx.getVariables(), ncMetaData, ctx) != null);
        }
        ParticipantInfo info = new ParticipantInfo();
        info.setSourceData(items);
        // Every value goes into the person array in list order, invalid ones included.
        info.setPerson(items.stream().map(ParticipantItem::getValue).toArray(String[]::new));
        return info;
    }
}
