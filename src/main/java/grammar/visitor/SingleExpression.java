package grammar.visitor;

import expression.Expression2;

public class SingleExpression extends SingleExpressionBase {
  private final Expression2 expression;

  /**
   * The given expression is returned by getExpression.
   */
  public SingleExpression(Expression2 expression) {
    this.expression = expression;
  }

  @Override
  protected Expression2 getExpression() {
    return expression;
  }
}
