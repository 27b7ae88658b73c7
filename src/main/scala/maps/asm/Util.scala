/*
 * Reports assembler diagnostics: error and message print to standard output, optionally decorated
 * from an attached lexer with the include origin, filename, line and column, the previous and
 * current source lines, and a caret marker under the offending span. error counts each call and
 * throws an Error once the count reaches 30, while fatal throws at once.
 */
package maps.asm

/** utilities commonly used in multiple classes
 */

class Util (_lex : Lex) {
  def this() = this(null)

  private var lex = _lex
  // if lex == null, then line number and file name are not appended

  private var numErrors : Int = 0
  private var numWarnings : Int = 0

  def getNumErrors() : Int = numErrors
  def getNumWarnings() : Int = numWarnings

  // fatal error
  def fatal(fmt:String,args:Any*) : Unit = {
    throw new Error("!!! implementation error: "+fmt.format(args: _*))
  }

  /* error with the current lexer position */
  def error(fmt : String, args : Any*) { error(-1, fmt, args: _*) }

  /* error with a specical lexer position */
  def error(pos : Int, fmt : String, args : Any*) {
    numErrors = numErrors + 1
    println(genMessage(pos, "error: "+fmt.format(args: _*)))
    if (numErrors >= 30)
      throw new Error()
  }

  /* print message */
  def message(fmt : String, args : Any*) {
    val msg = fmt.format(args: _*) + "\n";
    print(genMessage(msg))
  }

  /* generage a mesage */
  private def genMessage( msg : String) : String = 
    genMessage (-1, msg)
  private def genMessage(pos00 : Int, msg : String) =  {
    if (lex == null) {
      msg
    } else {
      var head = ""
      if (lex.isInIncludingFile) {
        head += "In file included from "+lex.getFromFilename +
          ":"+lex.getFromLineNumber+":\n"
      }
      // A negative pos00, as passed by the one-argument overloads, falls back to the lexer's start
      // position for the marker.
      val pos0 = if (pos00 >=0) pos00 else lex.getPosition0()
      val pos = lex.getPosition()
      val lineNum = lex.getLineNumber()
      head += lex.getFilename+":"+lineNum+":"+pos+": "+msg+"\n"
      var msg2 = 
        if (lex.getPrevLineText != null) lineNumberFormatString.format(lineNum-1)+
          ": "+lex.getPrevLineText 
        else 
          ""
      msg2 += lineNumberFormatString.format(lineNum)+": "+lex.getLineText
      // Eight spaces match the width of lineNumberFormatString plus the following ": ", so the
      // carets line up with the source text.
      var msg3 = "        " // 8 spaces
      // For pos0 3 and pos 6 this yields two spaces and then "^^^", marking columns 3 to 5;
      // otherwise a single caret sits at pos.
      if (pos0< pos) {
        Range(1, pos0) foreach (_ => msg3 += " ")
        msg3 += "^"
        Range(pos0+1, pos) foreach (_ => msg3 += "^")
        msg3 += "\n" 
      } else {
        Range(1, pos) foreach (_ => msg3 += " ")
        msg3 += "^\n"
      }
      
      head + msg2 + msg3
    }
  }

  final val lineNumberFormatString = "%6d"
}
