package maps.asm;

/**
 * outputs a error message during compile.
 */
class CompileError(_msg: String, _lex: Lex) extends Exception {
  val lex: Lex = _lex
  val message: String = _msg

  /**
   * Constructs an error without any message.
   */
  def this() = this("", null)

  /**
   * Constructs an error with a single error message.
   */
  def this(msg: String) = this(msg, null)

  /**
   * lineNumberFormatString : String
   * defines a format for line number
   */
  final val lineNumberFormatString = "%4d"

  override def getMessage(): String = message

  override def toString(): String = {
    // Without a Lex only the message is shown, with no file, line or caret.
    if (lex == null) return "error: " + message

    var head =
      if (lex.isInIncludingFile)
        "In file included from " + lex.getFromFilename + ":" +
        lex.getFromLineNumber + ":\n"
      else
        ""

    val pos0 = lex.getPosition0
    val pos  = lex.getPosition
    var lineNum = lex.getLineNumber
    head += (lex.getFilename + ":" +
             lineNum + ":" +
             (pos) + ": " +
             "error: " + message + "\n")
    var msg2 = ""
    if (lex.getPrevLineText != null)
      msg2 += (lineNumberFormatString.format(lineNum-1) + ": " +
               lex.getPrevLineText + "\n")
    msg2 += (lineNumberFormatString.format(lineNum) + ": " + lex.getLineText +
             "\n")
    // caret line marking the erroneous columns
    var msg3 = "      "
    // The caret line starts with six spaces to match the "%4d: " prefix. Columns start at 1. For
    // pos0=3 and pos=6 it has 2 spaces, then carets under columns 3 to 5; otherwise there is a
    // single caret at column pos.
    if (pos0 < pos) {
      for (i <- 1 until pos0) { msg3 += " " }
      msg3 += "^"
      for (i <- pos0 + 1 until pos) { msg3 += "^" }
      msg3 += "\n"
    }
    else {
      for (i <- 1 until pos) { msg3 += " " }
      msg3 += "^\n"
    }
    head + msg2 + msg3
  }
}
