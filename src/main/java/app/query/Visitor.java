package app.query;

/**
 * Called back by Node.accept with the node's own type.
 */
public interface Visitor {

    void visit(QuarterYearsInPastNode node);

    void visit(VariableNode node);

    void visit(WeeksInPastNode node);
}
