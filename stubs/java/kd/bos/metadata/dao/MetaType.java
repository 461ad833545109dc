// Stand-in for the platform's enum kd.bos.metadata.dao.MetaType.
package kd.bos.metadata.dao;

public enum MetaType {
    Form;

    public String getValue() {
        return name();
    }
}
