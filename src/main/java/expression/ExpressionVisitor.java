/*
 * Double dispatch over the expression tree: each node's accept calls the one method here that
 * matches its class, so an implementation handles each kind separately without instanceof checks.
 */
package expression;

/**
 * One method per kind of expression, called from Expression.accept.
 */
public interface ExpressionVisitor {

    void onRef(ReferenceExpression exp);

    void onAttribute(AttributeExpression exp);

    void onElement(ElementExpression exp);

    /**
     * This takes no node, so an implementation learns only the kind, as with onNullSet and
     * onAnyString.
     */
    void onEpsilon();

    void onChoice(ChoiceExpression exp);

    void onText(TextExpression exp);

    void onList(ListExpression exp);

    void onValue(ValueExpression exp);

    void onNamed(NamedExpression exp);

    void onEmpty(EmptyExpression exp);

    void onData(DataExpression exp);

    void onGroup(GroupExpression exp);

    void onNullSet();

    void onAnyString();

    void onOptional(OptionalExpression exp);
}
