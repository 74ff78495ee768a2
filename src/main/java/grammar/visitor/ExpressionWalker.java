package grammar.visitor;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Locator;

import expression.GroupExpression;
import expression.NamedExpression;
import expression.ValueExpression;
import expression.UnaryExpression;
import expression.TextExpression;
import expression.AttributeExpression;
import expression.ElementExpression;
import expression.ListExpression;
import expression.BinaryExpression;
import expression.ChoiceExpression;
import expression.DataExpression;
import expression.EmptyExpression;
import expression.Expression;
import expression.ExpressionVisitor;
import expression.OptionalExpression;
import expression.ReferenceExpression;

public class ExpressionWalker implements ExpressionVisitor {

  /**
   * Shared sentinel thrown to unwind the whole walk once a loop has been reported. drain
   * recognises it by identity and swallows it, and any other RuntimeException still propagates.
   */
  protected static final RuntimeException abortSignal = new RuntimeException();

  /** Visited expressions. */
  private final Set visited = new HashSet();
  /** Expressions that are currently on path. */
  private Set onPath = new HashSet();
  /** Path of visited expressions. */
  private Stack pathStack = new Stack();
  /** Expressions that are pending to be walked. */
  private Stack pending = new Stack();

  /** The context the grammar is read in; it takes the errors found. */
  private final GrammarContext errorHandler;

  /**
   * Constructor.
   */
  protected ExpressionWalker( GrammarContext errorHandler ) {
    this.errorHandler = errorHandler;
  }

  /**
   * Visits the expression.
   * <p>
   * This method must be called on the top level expression.
   *
   * @param e the expression.
   */
  public static void visit( GrammarContext appErrorHandler, final Expression e ) {
    final ExpressionWalker walker = new ExpressionWalker( appErrorHandler );
    walker.drain( e );
  }

  /** Walks the given expression. */
  private void drain( Expression e ) {
    try {
      e.accept(this);

      // Each queued reference starts with a cleared path, so loop detection only spans expressions
      // reached without crossing a reference.
      while(!pending.isEmpty()) {
        this.onPath.clear();
        this.pathStack.clear();

        // Only onRef pushes onto pending, so every entry is a ReferenceExpression.
        ReferenceExpression r = (ReferenceExpression) pending.pop();
        r.exp.accept(this);
      }
    }
    catch ( RuntimeException re ) {
      if(re!=abortSignal)     throw re;
    }
  }

  /** Visits an UnaryExpression. */
  protected final void visitUnary(UnaryExpression exp) {
    enter(exp);
    exp.exp.accept(this);
    leave();
    return;
  }

  /**
   * Loop check: an expression already on the current path means the walk came back to it without
   * leaving. The error names every named, non-anonymous expression from its first position to the
   * top of the stack, joined by " > ". For example, path A, B, C revisiting B reports "B > C". The
   * walk then aborts.
   */
  private void enter(Expression exp) {
    if(onPath.contains(exp)) {
      // found a loop
      int start = pathStack.indexOf(exp);
      int end = pathStack.size();

      Vector locs = new Vector();

      String names = "";
      for(; start<end; start++)
        if( pathStack.elementAt(start) instanceof NamedExpression ) {
          NamedExpression ne = (NamedExpression)pathStack.elementAt(start);
          if(ne.name!=null) {// anonymous expressions should not be blamed
            if(names.length()!=0)    names+=" > ";
            names += ne.name;
            Locator startL = errorHandler.getLocator(ne);
            if(startL!=null) {
              locs.add(startL);
            }
          }
        }
      String msgId = "GrammarReader.Abstract.RunAwayExpression";
      errorHandler.reportError(
              (Locator[])locs.toArray(new Locator[0]),
          msgId, new Object[]{names});
      throw abortSignal;
    }

    // this expression is now on path
    onPath.add(exp);
    pathStack.push(exp);
  }

  /**
   * Pops the most recent enter; every enter must be matched by exactly one leave.
   */
  private void leave() {
    this.onPath.remove(this.pathStack.pop());
  }


  @Override
  public void onRef( final ReferenceExpression exp ) {
    // References are never walked inline. The visited set queues each one only once, and its body
    // is later walked from an empty path, so a cycle that passes through a reference is never
    // reported as a loop.
    if(visited.add(exp)) {
      // if this is the first time to see this expression
      // add it to the pending list so that it can be walked later.
      pending.push(exp);
    }
  }

  @Override
  public void onAttribute( final AttributeExpression exp ) {
    visitUnary(exp);
  }

  @Override
  public void onElement( final ElementExpression exp ) {
    visitUnary(exp);
  }

  @Override
  public void onEpsilon() {
    // do nothing
  }

  @Override
  public void onChoice( final ChoiceExpression exp ) {
    enter(exp);
    exp.exp.accept(this);
    leave();
  }

  @Override
  public void onText(TextExpression exp) {
    // do nothing
  }

  @Override
  public void onList( final ListExpression exp ) {
    visitUnary(exp);
  }

  @Override
  public void onValue( final ValueExpression exp ) {
    visitChain(exp);
  }

  @Override
  public void onNamed( final NamedExpression exp ) {
    enter(exp);
    // Entered before the visited check so that returning to it while still on the path is reported
    // as a loop; its body is walked only once.
    if(!visited.contains(exp)) {
      visited.add(exp);
      exp.exp.accept(this);
    }
    leave();
  }

  @Override
  public void onEmpty(EmptyExpression exp) {
    // do nothing
  }

  @Override
  public void onData( final DataExpression exp ) {
    visitChain(exp);
  }

  @Override
  public void onGroup( final GroupExpression exp ) {
    enter(exp);
    exp.exp.accept(this);
    leave();
  }

  @Override
  public void onNullSet() {
    // do nothing
  }

  @Override
  public void onAnyString() {
    // do nothing
  }

  @Override
  public void onOptional( final OptionalExpression exp ) {
    visitChain(exp);
  }

  /**
  * Visits the chain of binary expressions.
  * Attempt to prevent the deep recursion of binary expressions.
  *
  */
  protected final void visitChain( BinaryExpression node ) {
    // Walks down the right spine in a loop, entering each binary node, so a long right-nested
    // chain does not recurse once per node. cnt records how many enters happened, so the same
    // number of leaves follow. Left children still recurse.
    int cnt=0;
    Expression child;
    while ( true ) {
      enter(node);
      ++cnt;
      node.left.accept(this);
      child=node.right;
      if(child instanceof BinaryExpression)
        node=(BinaryExpression)child;
      else
        break;
    }
    child.accept(this);
    while(cnt>0) {
      --cnt;
      leave();
    }
    return;
  }
}
