/*
 * Pairs a symbol with an expression, printed as "name = expr". resolveValue stores the
 * expression's value as the location of the symbol's table entry, so the symbol must already have
 * an entry.
 */
package maps.asm

class SymbolDef(sym: Symbol, _expr: Expr) extends ASTList {

  protected val symbol:Symbol = sym
  protected val expr:Expr = _expr

  def this() = {
    this(null, null)
  }
  
  def getSymbol():Symbol = symbol
  def getExpression():Expr = expr

  def resolveValue() {
    val entry = symbol.getSymbolTableEntry
    entry.setLoc(expr.getValue)
  }

  override def toString() =
    "(symbol-def " + symbol + " " + expr + ")\n"

  override def print() = symbol.get + " = " + expr

  def getValue():Long = if (this.symbol != null) this.symbol.getValue else 0

  override def accept(v: Visitor) = v.atSymbolDef(this)

}
