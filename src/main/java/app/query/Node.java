package app.query;

/**
 * A node of a query expression: it names its kind, gives its value and hands itself to a visitor.
 */
public interface Node {

    void accept(Visitor visitor);

    NodeType getType();

    Object getValue();
}
