/*
 * Keeps one fixed expression given at construction and returns it as the expression this base
 * works on.
 */
package grammar.visitor;

import expression.Expression;

public class SingleExpression extends SingleExpressionBase {
  private final Expression expression;

  public SingleExpression(Expression expression) {
    this.expression = expression;
  }

  @Override
  protected Expression getExpression() {
    return expression;
  }
}
