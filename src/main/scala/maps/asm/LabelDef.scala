/*
 * Holds a label's symbol and its integer location as a syntax-tree node, and hands visitors to
 * atLabelDef.
 */
package maps.asm

class LabelDef(sym: Symbol) extends ASTList {
  /**
   * Leaves the symbol null, so toString prints "null" for it.
   */
  def this() = this(null)
  
  protected val symbol = sym
  /**
   * Stays 0 until setLocation is called.
   */
  protected var location = 0
  
  def getSymbol() = symbol
  def setLocation(loc: Int): Unit = location = loc
  
  override def toString(): String = "(label-def " + symbol + " " + location + ")\n"
  
  override def accept(v: Visitor) = v.atLabelDef(this)
}
