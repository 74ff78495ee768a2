package grammar.visitor;

import expression.Expression2;

public class ChoiceBuilder extends ExpressionTransformer {
  public ChoiceBuilder() {
    this(false);
  }

  protected boolean emptyAllowed;

  @Override
  protected Expression2 combine(Expression2 me, Expression2 other) {
    // A null accumulator means nothing has been combined yet, so the first operand is returned
    // unwrapped. Later operands become choices.
    if (me == null) {
      return other;
    } else {
      return owner.factory.createChoice(me, other);
    }
  }

  @Override
  protected Expression2 getEmpty() {
    if (emptyAllowed)
      return Expression2.EMPTY;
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
