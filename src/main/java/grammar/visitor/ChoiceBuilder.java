package grammar.visitor;

import expression.Expression;

public class ChoiceBuilder extends ExpressionTransformer {
  public ChoiceBuilder() {
    this(false);
  }

  protected boolean emptyAllowed;

  @Override
  protected Expression combine(Expression me, Expression other) {
    // A null accumulator means nothing has been combined yet, so the first operand is returned
    // unwrapped. Later operands become choices.
    if (me == null) {
      return other;
    } else {
      return owner.factory.createChoice(me, other);
    }
  }

  @Override
  protected Expression getEmpty() {
    if (emptyAllowed)
      return Expression.EMPTY;
    else
      return null;
  }

  /**
* @param emptyAllowed if true then Empty expression is return for EMPTY
*                     grammar expression else null
*/
  public ChoiceBuilder(boolean emptyAllowed) {
    this.emptyAllowed = emptyAllowed;
  }
}
