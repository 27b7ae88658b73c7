package maps.asm

object IntConst {
  val ZERO = new IntConst(0)
}

class IntConst(
  _value: Long,
  _text: String,
  bitWidth: Int) extends Expr(bitWidth) {
  
  var value = _value
  var text = _text
  
  def this(v: Long) = this(v, null, 0)
  def this(v: Long, text: String) = this(v, text, 0)
  
  override def isConstant(): Boolean = true
  override def getValue(): Long = value
  
  /**
   * Keeps text in step with value; calling it twice restores both. A constant without text keeps
   * none.
   */
  def changeSign(): Unit = {
    value = -value
    if (text != null) text = if (text.startsWith("-")) text.substring(1) else "-" + text
  }
  
  override def toString(): String = {
    // Shows both hex and decimal; -1 prints as (int 0xffffffffffffffff -1).
    val v = getValue
    "(int 0x%x %d)".format(v, v)
  }
  
  override def print(): String = {
    "%d".format(getValue)
  }
  
  override def accept(v: Visitor) = v.atIntConst(this)
}
