/*
 * Interns assembler symbols by name, so each identifier maps to one shared Symbol instance. A
 * symbol table entry attached once is then seen through every reference to that name. A symbol's
 * value is its entry's location, or the fixed constant 0x11111111 while no entry is attached.
 */
package maps.asm

object Symbol {

  val symbolPool = scala.collection.mutable.Map.empty[String, Symbol]

  def apply(s: String): Symbol = {
    if (symbolPool.contains(s))
      symbolPool(s)
    else {
      val sym = new Symbol(s)
      symbolPool.update(s, sym)
      sym
    }
  }

  def make(s:String):Symbol = Symbol(s)

}

class Symbol(val identifier: String) extends AST {

  var entry:SymbolTableEntry = null

  def get() = identifier
  def getValue():Long = 
    if (this.entry != null)
      this.entry.getLoc
    else
      0x11111111

  def setSymbolTableEntry(ent:SymbolTableEntry) {
    this.entry = ent
  }

  def getSymbolTableEntry():SymbolTableEntry = this.entry
  
  override def toString() = "<Symbol " + identifier + ">"
  override def print() = identifier

  override def accept(v: Visitor) = v.atSymbol(this)

}
