package expression;

/**
 * An expression with a name; a null name marks an anonymous one.
 */
public class NamedExpression extends UnaryExpression {

    public final String name;

    public NamedExpression(String name, Expression exp) {
        super(exp);
        this.name = name;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.onNamed(this);
    }
}
