// Stand-in for the platform's class kd.bos.nocode.utils.NoCodeTreeNode.
package kd.bos.nocode.utils;

import java.util.List;

public class NoCodeTreeNode {
    private final String text;
    private final String value;
    private final String parentValue;
    private final List<NoCodeTreeNode> children;
    private boolean selectable = true;

    public NoCodeTreeNode(String text, String value, String parentValue, List<NoCodeTreeNode> children) {
        this.text = text;
        this.value = value;
        this.parentValue = parentValue;
        this.children = children;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }

    public String getParentValue() {
        return parentValue;
    }

    public List<NoCodeTreeNode> getChildren() {
        return children;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
