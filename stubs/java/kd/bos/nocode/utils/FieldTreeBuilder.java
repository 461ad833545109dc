// Stand-in for the platform's class kd.bos.nocode.utils.FieldTreeBuilder: the field tree of a form, from its entity metadata.
package kd.bos.nocode.utils;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.ExtEntityItemTypes;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.metadata.INoCodeRefBillField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class FieldTreeBuilder {
    public enum Feature { AttachmentDetail, UseRealType, GroupContainer, ExpMulRefBill }

    public enum FieldType { NoCodeRichTextField, NoCodeGraphicDisplayField, NoCodeAttachmentUploadField, NoCodeImageUploadField, NoCodeBillNoField, EntryField }

    /** What the custom-info callback gets for each column. */
    public static final class Ctx {
        private final Field<?> field;
        private final FormMetadata formMeta;
        private final ShowColumnInfo info;

        Ctx(Field<?> field, FormMetadata formMeta, ShowColumnInfo info) {
            this.field = field;
            this.formMeta = formMeta;
            this.info = info;
        }

        public Field<?> getField() {
            return field;
        }

        public FormMetadata getFormMeta() {
            return formMeta;
        }

        public ShowColumnInfo getInfo() {
            return info;
        }
    }

    private final String formId;
    private FormMetadata formMeta;
    private final Set<Feature> features = EnumSet.noneOf(Feature.class);
    private final Set<FieldType> without = EnumSet.noneOf(FieldType.class);
    private Consumer<Ctx> customInfo;
    private int level = 1;
    private String rootFormId;
    private String parentKey;

    public FieldTreeBuilder(String formId) {
        this.formId = formId;
    }

    public FieldTreeBuilder(FormMetadata formMeta) {
        this.formId = null;
        this.formMeta = formMeta;
    }

    public FieldTreeBuilder withFeature(Feature... features) {
        this.features.addAll(Arrays.asList(features));
        return this;
    }

    public FieldTreeBuilder withoutFieldTypes(FieldType... types) {
        without.addAll(Arrays.asList(types));
        return this;
    }

    /**
     * The callback runs once per top-level column; the flag is not used by this stand-in. With a parent key the nested
     * columns keep their own keys, for the caller prefixes each with its parent's id.
     */
    public FieldTreeBuilder withCustomInfo(Consumer<Ctx> customInfo, boolean flag, String parentKey) {
        this.customInfo = customInfo;
        this.parentKey = parentKey;
        return this;
    }

    public FieldTreeBuilder withLevel(int level) {
        this.level = level;
        return this;
    }

    public FieldTreeBuilder withRootFormId(String rootFormId) {
        this.rootFormId = rootFormId;
        return this;
    }

    /**
     * One column per field of the main entity and its entries (reference-table items are left out). Below level 1
     * a single reference field (a multi one only with ExpMulRefBill) gets the columns of its form as children,
     * except a reference back to the root form.
     */
    public List<ShowColumnInfo> build() {
        List<ShowColumnInfo> columns = new ArrayList<>();
        if (formMeta == null) {
            Map<String, Object> meta = formId == null ? null : MetadataDao.loadDesignerMetadata(NcEntityTypeUtil.getRealBillEntityId(formId));
            if (meta == null) {
                return columns;
            }
            formMeta = new FormMetadata(meta);
        }
        EntityMetadata em = formMeta.getEntityMetadata();
        String root = rootFormId != null ? rootFormId : em.getRootEntity().getId();
        for (EntityItem<?> item : em.getItems()) {
            if (!(item instanceof Field) || without.stream().anyMatch(t -> t.name().equals(item.getType()))) {
                continue;
            }
            EntityItem<?> parent = item.getParentId() == null ? null
                : em.getEntitys().stream().filter(e -> item.getParentId().equals(e.getId())).findFirst().orElse(null);
            if (parent instanceof NoCodeRefBillTable || parent instanceof EntryEntity && without.contains(FieldType.EntryField)) {
                continue;
            }
            Field<?> field = (Field<?>) item;
            ShowColumnInfo info = column(field);
            columns.add(info);
            if (features.contains(Feature.AttachmentDetail)) {
                NcEntityTypeUtil.addAttachmentSubProps(columns, info);
            }
            if (field instanceof INoCodeRefBillField && level > 1) {
                expand((INoCodeRefBillField) field, info, root);
            }
            if (customInfo != null) {
                customInfo.accept(new Ctx(field, formMeta, info));
            }
        }
        return columns;
    }

    private ShowColumnInfo column(Field<?> field) {
        ShowColumnInfo info = new ShowColumnInfo();
        info.setId(field.getKey());
        info.setCaption(field.getName() == null ? "" : field.getName().toString());
        String type = ExtEntityItemTypes.getFieldType(field);
        info.setType(features.contains(Feature.UseRealType) ? field.getType() : type.isEmpty() ? NcEntityTypeUtil.getDataType(field) : type);
        info.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption(field));
        info.setVisible(true);
        for (String flag : new String[]{"isEncryptField", "isDesensitizeField"}) {
            if ("true".equals(field.str(flag))) {
                info.getOption().put(flag, true);
            }
        }
        if (field instanceof INoCodeRefBillField) {
            INoCodeRefBillField ref = (INoCodeRefBillField) field;
            info.getOption().put("billEntityId", ref.getBillEntityId());
            info.getOption().put("isMulti", ref.isMultiSelect());
            info.getOption().put("displayProp", ref.getPropsDisplay());
        }
        return info;
    }

    private void expand(INoCodeRefBillField ref, ShowColumnInfo info, String root) {
        String target = NcEntityTypeUtil.getRealBillEntityId(ref.getBillEntityId());
        if (target == null || target.equalsIgnoreCase(root) || ref.isMultiSelect() && !features.contains(Feature.ExpMulRefBill)
            || !NcEntityTypeUtil.isFormExist(target)) {
            return;
        }
        FieldTreeBuilder sub = new FieldTreeBuilder(target).withRootFormId(root).withLevel(level - 1);
        sub.features.addAll(features);
        sub.without.addAll(without);
        sub.parentKey = parentKey;
        List<ShowColumnInfo> children = sub.build();
        if (parentKey == null) {
            prefix(children, info.getId());
        }
        info.getOption().put("children", children);
    }

    @SuppressWarnings("unchecked")
    private static void prefix(List<ShowColumnInfo> columns, String parent) {
        for (ShowColumnInfo c : columns) {
            c.setId(parent + "." + c.getId());
            if (c.getOption().get("children") instanceof List) {
                prefix((List<ShowColumnInfo>) c.getOption().get("children"), parent);
            }
        }
    }
}
