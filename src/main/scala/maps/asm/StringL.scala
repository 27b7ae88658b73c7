/*
 * Wraps a constant string expression and renders it as a double-quoted literal, escaping tab,
 * newline, double quote and backslash, so for example a tab becomes backslash-t; that printable
 * form serves both print and toString.
 */
package maps.asm

class StringL(s: String) extends Expr {

  override def isConstant() = true

  protected val text = s

  def getString() = text

  def getPrintableString() = {
    var buf = "\""

    for (c <- text) {
      c match {
        case '\t' =>
          buf += "\\t"
        case '\n' =>
          buf += "\\n"
        case '"' =>
          buf += "\\\""
        case '\\' =>
          buf += "\\\\"
        case _ =>
          buf += c
      }
    }

    buf += "\""

    buf
  }

  override def toString() =
    "(stringL %s)".format(getPrintableString)

  override def print() = getPrintableString

  override def accept(v: Visitor) = v.atStringL(this)

}
