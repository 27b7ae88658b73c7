/*
 * Expression naming a symbol; its value is the symbol's location, or 0 when built without a
 * symbol.
 */
package maps.asm

class SymbolRef(_sym: Symbol) extends Expr {

  protected val symbol:Symbol = _sym
  
  def getSymbol() = symbol

  override def toString() = 
    "(symbol-ref " + symbol + ")"

  override def print() = symbol.get

  override def getValue():Long = if (this.symbol != null) this.symbol.getValue else 0

  override def accept(v: Visitor) = v.atSymbolRef(this)

}
