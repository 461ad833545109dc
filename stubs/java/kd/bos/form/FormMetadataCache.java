// Stand-in for the platform's class kd.bos.form.FormMetadataCache.
package kd.bos.form;

import standin.Platform;

public class FormMetadataCache {
    /** The form's config; its entity type id is the form's number. Null when there is no such form. */
    public static FormConfig getFormConfig(String formId) {
        return Platform.form(formId) == null ? null : new FormConfig(Platform.formNumber(formId));
    }
}
