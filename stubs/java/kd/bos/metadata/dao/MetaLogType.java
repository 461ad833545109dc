// Stand-in for the platform's enum kd.bos.metadata.dao.MetaLogType.
package kd.bos.metadata.dao;

public enum MetaLogType {
    FormDesign;

    public String getValue() {
        return name();
    }
}
