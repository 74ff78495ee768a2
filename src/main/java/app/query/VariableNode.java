/*
 * Holds a named query variable whose value is bound later through setValue; getValue throws
 * ValueException until then, and the initialized flag lets a bound null still be returned.
 */
package app.query;

public class VariableNode implements Node {

    private String name;
    private Object value;
    private boolean initialized;

    public VariableNode(String name) {
        if (name.startsWith("@columnId/")) {
            // 10 is the length of "@columnId/", so "@columnId/price" is stored as "price".
            this.name = name.substring(10);
        } else {
            this.name = name;
        }
        initialized = false;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public String getName() {
        return name;
    }

    public void setValue(Object value) {
        this.value = value;
        this.initialized = true;
    }

    @Override
    public NodeType getType() {
        return NodeType.VARIABLE_NODE;
    }

    @Override
    public Object getValue() {
        if (initialized) {
            return value;
        }
        throw new ValueException("Variable '" + name + "' was not initialized.");
    }
}
