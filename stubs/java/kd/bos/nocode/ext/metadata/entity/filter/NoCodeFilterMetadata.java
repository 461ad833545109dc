// Stand-in for the platform's class kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata.
package kd.bos.nocode.ext.metadata.entity.filter;

import standin.Platform;

public class NoCodeFilterMetadata {
    private static final NoCodeFilterMetadata INSTANCE = new NoCodeFilterMetadata();

    public static NoCodeFilterMetadata get() {
        return INSTANCE;
    }

    /** The compare types of a filter type (records "compareTypes": {filterType: [...]}). */
    public Object getCompareTypes(String filterType) {
        return Platform.group("compareTypes").get(filterType);
    }
}
