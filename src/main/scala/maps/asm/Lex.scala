/*
 * Turns MIPS-style assembly source into a stream of tokens for a parser, with a small preprocessor
 * built in. Lex reads lines through a chain of Reader objects: "%i" lines switch to an included
 * file and "%d" lines add text macros to the shared mTable. getc hands out characters one at a
 * time with a single pushback slot, and readToken looks at the first non-blank character to pick
 * the number, string, register, identifier or separator reader. Each token's values land in a
 * TokenList node; get and lookAhead share a queue of these nodes, and the getters read whichever
 * node was last returned or peeked.
 */
package maps.asm
import scala.collection.immutable.HashMap
import java.util.NoSuchElementException
import java.io.IOException
import java.io.FileNotFoundException
import scala.io.Source
import scala.io.BufferedSource

/**
 * One node of the look-ahead queue: the token kind plus the value fields its reader filled in.
 * Fields a reader does not set keep what an earlier token left there, because nodes are reused.
 */
class TokenList {
  var next: TokenList = null
  var token: Token = null
  var longValue: Long = 0L
  var doubleValue: Double = 0.0
  var textValue: String = ""
  var bitWidth: Int = 0
}

object Lex {
  /**
   * Marks both end of input and an empty pushback slot; it is the char 0xFFFF, since -1 wraps when
   * converted to Char.
   */
  val EOF_CHAR: Char = (-1).toChar

  /**
   * Indexed by c - '!', so it covers the 31 characters '!' through '?'; for example ',' gives
   * index 11 and COMMA. The digit entries are null, but readToken sends digits to readNumber
   * before readSeparator is reached.
   */
  val separator = Array[Token](
    Token.EXCLAM, Token.DQUOTE, Token.SHARP, Token.DOLLAR, // !"#$
    Token.MOD, Token.AND_, Token.QUOTE, Token.LPAREN, // %&'(
    Token.RPAREN, Token.STAR, Token.PLUS, Token.COMMA, // )*+,
    Token.MINUS, Token.DOT, Token.SLASH, null, // -./0
    null, null, null, null, //1234
    null, null, null, null, //5678
    null, Token.COLON, Token.SEMICOLON, //9:;
    Token.LT, Token.EQ, Token.GT, Token.QUESTION //<=>?
    )

  // 識別子構成文字判定.
  def isIdentifierStart(c: Char): Boolean = {
    (('a' <= c && c <= 'z') ||
      ('A' <= c && c <= 'Z') ||
      c == '.' ||
      c == '_' ||
      c == '$' ||
      c == '#')
  }

  /**
   * '.', '$' and '#' may start a name but not continue it, so ".align" and "$t0" are read as one
   * start character followed by letters and digits.
   */
  def isIdentifierPart(c: Char): Boolean = {
    (('0' <= c && c <= '9') ||
      c == '_' ||
      ('a' <= c && c <= 'z') ||
      ('A' <= c && c <= 'Z'))
  }

  def isNotIdentifierPart(c: Char): Boolean = {
    val isIdPart = isIdentifierPart(c)
    return (!isIdPart)
  }

  /**
   * readIdentifier checks this table before registers and macros, so a macro named like an
   * instruction is never expanded. Lookups are case-sensitive.
   */
  val kTable: Map[String, Token] = Map[String, Token](
    // assembler directives
    ".align" -> Token._ALIGN,
    ".text" -> Token._TEXT,
    ".data" -> Token._DATA,
    ".word" -> Token._WORD,
    ".byte" -> Token._BYTE,
    ".ascii" -> Token._ASCII,
    ".asciiz" -> Token._ASCIIZ,
    ".space" -> Token._SPACE,
    ".globl" -> Token._GLOBL,
    "#define" -> Token.DEFINE,
    // pseudo instructions
    "li" -> Token.LI,
    "la" -> Token.LA,
    "lo" -> Token.LO,
    "hi" -> Token.HI,
    // instructions
    "j" -> Token.J,
    "jal" -> Token.JAL,
    "beq" -> Token.BEQ,
    "bne" -> Token.BNE,
    "addi" -> Token.ADDI,
    "addiu" -> Token.ADDIU,
    "slti" -> Token.SLTI,
    "sltiu" -> Token.SLTIU,
    "andi" -> Token.ANDI,
    "ori" -> Token.ORI,
    "xori" -> Token.XORI,
    "lui" -> Token.LUI,
    "lb" -> Token.LB,
    "lw" -> Token.LW,
    "sb" -> Token.SB,
    "sw" -> Token.SW,
    "mfhi" -> Token.MFHI,
    "mflo" -> Token.MFLO,
    "div" -> Token.DIV,
    "divu" -> Token.DIVU,
    "mult" -> Token.MULT,
    "multu" -> Token.MULTU,
    "add" -> Token.ADD,
    "addu" -> Token.ADDU,
    "sub" -> Token.SUB,
    "subu" -> Token.SUBU,
    "and" -> Token.AND,
    "or" -> Token.OR,
    "xor" -> Token.XOR,
    "nor" -> Token.NOR,
    "sll" -> Token.SLL,
    "srl" -> Token.SRL,
    "sra" -> Token.SRA,
    "sllv" -> Token.SLLV,
    "srlv" -> Token.SRLV,
    "srav" -> Token.SRAV,
    "slt" -> Token.SLT,
    "sltu" -> Token.SLTU,
    "jr" -> Token.JR,
    "jalr" -> Token.JALR,
    "syscall" -> Token.SYSCALL,
    "nop" -> Token.NOP)

  /**
   * Returns null instead of throwing when s is not a keyword, so callers test with != null.
   */
  def kTableLookup(s: String): Token = {
    try {
      return kTable(s)
    } catch {
      case e: NoSuchElementException => {
        return null
      }
    }
  }

  /**
   * Maps symbolic register names to numbers 0 to 31; numeric forms such as "$8" are handled by
   * readRegister instead.
   */
  val rTable: HashMap[String, Int] = HashMap[String, Int](
    "$zero" -> 0, "$at" -> 1,
    "$v0" -> 2, "$v1" -> 3,
    "$a0" -> 4, "$a1" -> 5,
    "$a2" -> 6, "$a3" -> 7,
    "$t0" -> 8, "$t1" -> 9,
    "$t2" -> 10, "$t3" -> 11,
    "$t4" -> 12, "$t5" -> 13,
    "$t6" -> 14, "$t7" -> 15,
    "$s0" -> 16, "$s1" -> 17,
    "$s2" -> 18, "$s3" -> 19,
    "$s4" -> 20, "$s5" -> 21,
    "$s6" -> 22, "$s7" -> 23,
    "$t8" -> 24, "$t9" -> 25,
    "$k0" -> 26, "$k1" -> 27,
    "$gp" -> 28, "$sp" -> 29,
    "$fp" -> 30, "$ra" -> 31)

  /**
   * Returns -1 for an unknown name; no entry is negative, so -1 cannot be mistaken for a hit.
   */
  def rTableLookup(s: String): Int = {
    try {
      return rTable(s)
    } catch {
      case e: NoSuchElementException => {
        return -1
      }
    }
  }

  /**
   * Maps macro names to replacement text, filled by "%d" lines. It lives on the companion object,
   * so definitions persist across included files and across every Lex instance in the process.
   */
  var mTable: HashMap[String, String] = HashMap[String, String]()
  def mTableLookup(s: String): String = {
    try {
      return mTable(s)
    } catch {
      case e: NoSuchElementException => {
        return null
      }
    }
  }

  def isDigit(c: Char): Boolean =
    ('0' <= c && c <= '9')

  def isBlank(c: Char): Boolean =
    (c == ' ' || c == '\t' || c == '\f' || c == '\r' || c == '\n')

  // テスト用
  def main(args: Array[String]) {
    var lex: Lex = null
    // Falls back to test.s when no path is given; a missing file prints a message and ends the
    // program.
    val filename = if (args.length >= 1) args(0) else "test.s"
    try {
      lex = new Lex(filename)
    } catch {
      case e: FileNotFoundException => {
        Predef.print("%s: no such file or directory\n".format(filename))
        sys.exit
      }
      case e: IOException => {
        e.printStackTrace
        sys.exit
      }
    }

    // Peeking before each get stops the loop at EOF without consuming it; lex.lineNumber is
    // readable here because a companion object may use its class's private members.
    var t = lex.lookAhead()
    while (t != Token.EOF) {
      t = lex.get()
      Predef.print("%d: %d: %s\t".format(lex.lineNumber, t.ordinal, t.getTokenString))
      if (t == Token.Identifier)
        Predef.print("%s\n".format(lex.getString))
      else if (t == Token.IntConstant)
        Predef.print("%d\n".format(lex.getLong))
      else if (t == Token.BinConstant || t == Token.HexConstant || t == Token.OctConstant)
        Predef.print("%s %d (bitWidth: %d)\n".format(lex.getString, lex.getLong, lex.getBitWidth))
      else
        Predef.print("\n")

      t = lex.lookAhead()
    }
  }
}

/**
 * Scans one source file, plus any files it includes, on demand; construction loads the first line,
 * and tokens are then pulled with get or peeked with lookAhead.
 */
class Lex(_filename: String) {
  /**
   * The file being read now; an included reader points back to its includer through chain, forming
   * a stack.
   */
  private var reader: Reader = new Reader(_filename)
  private var filename: String = _filename
  /**
   * The current line with "\n" appended; null once all input is consumed.
   */
  private var line: String = null
  private var prevLine: String = null
  /**
   * 1-based number of the current line within filename, restored from the including reader when an
   * included file ends.
   */
  private var lineNumber: Int = 0
  private var lineSize: Int = 0

  /**
   * pos indexes line by character, while realPos is the display column with tabs expanded; pPos
   * and pRealPos keep their values from the start of the last token.
   */
  private var pos: Int = 0
  private var pPos: Int = 0
  private var realPos: Int = 0
  private var pRealPos: Int = 0
  /**
   * The getters read this node; it is reused for the next token when the look-ahead queue is
   * empty.
   */
  private var currentToken = new TokenList()
  /**
   * Tokens already scanned by lookAhead but not yet taken by get; null when the queue is empty.
   */
  private var lookAheadTokens: TokenList = null
  /**
   * Single-character pushback slot; EOF_CHAR means empty.
   */
  private var lastChar = Lex.EOF_CHAR
  private val lastLine: String = null
  private var textBuffer: String = ""

  private val util = new Util(this)
  def getUtil() = util

  def getString(): String = currentToken.textValue
  def getLong(): Long = currentToken.longValue
  def getInt(): Int = currentToken.longValue.toInt
  def getBitWidth(): Int = currentToken.bitWidth
  def getFilename(): String = filename
  def getLineNumber(): Int = lineNumber
  def getPosition(): Int = realPos
  def getPosition0(): Int = pRealPos
  def getLineText(): String = line
  def getPrevLineText(): String = prevLine
  /**
   * getFromFilename and getFromLineNumber dereference chain, so they are meaningful only while
   * isInIncludingFile is true; the line number they give is that of the "%i" line in the including
   * file.
   */
  def isInIncludingFile(): Boolean = (reader.chain != null)
  def getFromFilename(): String = reader.chain.filename
  def getFromLineNumber(): Int = reader.chain.lineNum

  /**
   * Prints "file:line: error: " and the formatted message to standard output; it does not stop
   * scanning by itself.
   */
  private def error(fmt: String, args: Any*): Unit = {
    Predef.print("%s:%d: error: ".format(filename, lineNumber))
    Predef.print(fmt.format(args: _*))
    Predef.print("\n")
  }

  /**
   * Reads lines until one is meant for the tokenizer. A line starting with '%' outside a block
   * comment is consumed here as a directive: "%i" opens an include and "%d" defines a macro. Any
   * other '%' line is returned like ordinary text.
   */
  private def readNextLine(): Unit = {
    var break = false
    while (!break) {
      readNextLine00
      // The "\n" appended by readNextLine00 guarantees that charAt(0) and charAt(1) exist for any
      // non-null line.
      if (line == null || isInComment || line.charAt(0) != '%')
        break = true
      else if (line.charAt(1) == 'i') {
        var p = 2
        var c0 = 0.toChar
        var buf = ""
        // The file name starts after the first '"' or '<' and ends at the next '"', '>' or line
        // end; "%i "a.s"" opens a.s.
        while (line.charAt(p) != '"' && line.charAt(p) != '<' && line.charAt(p) != '\n')
          p += 1
        c0 = line.charAt(p)
        p += 1
        while (p < lineSize && line.charAt(p) != '"' && line.charAt(p) != '>' && line.charAt(p) != '\n') {
          buf += line.charAt(p)
          p += 1
        }
        val newFilename = buf.toString
        var newReader: Reader = null
        try {
          newReader = new Reader(newFilename)
        } catch {
          case e: FileNotFoundException => {
            util.error("`%s': No such file or directory", newFilename)
          }
          case e: IOException =>
            e.printStackTrace
        }
        if (newReader != null) {
          newReader.chain = reader
          reader.lineNum = lineNumber
          reader = newReader
          lineNumber = 0
          filename = newFilename
        }
      } else if (line.charAt(1) == 'd') {
        // For "%d NAME body", the name runs to the first blank, and the body is everything after
        // the following blanks up to the line end, trailing spaces included; "%d SIZE 16" maps
        // SIZE to "16".
        var p = 2
        var buf1 = ""
        var buf2 = ""

        while (line.charAt(p) == ' ' || line.charAt(p) == '\t')
          p += 1

        while (line.charAt(p) != ' ' && line.charAt(p) != '\t' && line.charAt(p) != '\n') {
          buf1 += line.charAt(p)
          p += 1
        }

        while (line.charAt(p) == ' ' || line.charAt(p) == '\t')
          p += 1

        while (p < lineSize && line.charAt(p) != '\n') {
          buf2 += line.charAt(p)
          p += 1
        }
        // A later definition of the same name replaces the earlier one.
        Lex.mTable += (buf1 -> buf2)
      } else
        break = true
    }
  }

  /**
   * Fetches the next raw line and appends "\n", because getLines in Reader strips terminators,
   * then resets the column counters. At the end of an included file it pops back to the includer,
   * restores that reader's name and line number, and recurses to go on there; at the end of the
   * outermost file line stays null.
   */
  def readNextLine00(): Unit = {
    try {
      prevLine = line
      line = reader.readLine

      var break = false
      while (line != null && !break) {
        lineNumber += 1
        // This newline is the character that ends identifiers and numbers and lets line comments
        // stop.
        line += "\n"
        lineSize = line.length
        if (lineSize > 0) {
          pos = 0
          realPos = 0
          break = true
        } else {
          prevLine = line
          line = reader.readLine
        }
      }
    } catch {
      case e: IOException => {
        e.printStackTrace
      }
    }
    if (line == null) {
      if (reader.chain != null) {
        try {
          reader.close
        } catch {
          case e: IOException => {
            e.printStackTrace
          }
        }
        reader = reader.chain
        lineNumber = reader.lineNum
        filename = reader.filename
        readNextLine00()
      }
    }
  }

  /*=======================================================*/
  def get(): Token = {
    // With nothing queued, the next token is scanned straight into currentToken. Otherwise the
    // queue head is removed and becomes currentToken, so getString and the other getters describe
    // the token just returned.
    if (lookAheadTokens == null) {
      return get(currentToken)
    } else {
      val t = lookAheadTokens
      currentToken = t
      lookAheadTokens = lookAheadTokens.next
      return t.token
    }
  }

  def lookAhead(): Token = {
    return lookAhead(0)
  }

  /*=======================================================*/
  def lookAhead(_i: Int): Token = {
    // Returns the token i places ahead (0 is the next one) and makes its node currentToken, so the
    // getters report that peeked token until get is called.
    var i = _i
    var t = lookAheadTokens
    // An empty queue starts from the currentToken node itself, overwriting the values of the token
    // last returned by get.
    if (t == null) {
      t = currentToken
      lookAheadTokens = t
      t.next = null
      get(t)
    }

    // Walks i nodes along the queue, scanning new tokens onto its tail as needed: lookAhead(1) on
    // an empty queue scans A and B and returns B, and the next two get calls yield A and then B.
    while (i > 0) {
      i -= 1
      if (t.next == null) {
        val t2: TokenList = new TokenList()
        t.next = t2
        get(t2)
      }
      t = t.next
    }
    currentToken = t
    return t.token
  }

  /*=======================================================*/
  private def get(tokenList: TokenList): Token = {
    // NEWLINE tokens are dropped here, so callers of get and lookAhead never see line ends.
    var t = readToken(tokenList)
    while (t == Token.NEWLINE) {
      t = readToken(tokenList)
    }
    tokenList.token = t
    t
  }

  /*=======================================================*/
  private def readToken(tokenList: TokenList): Token = {
    var c = getNextNonWhiteChar()
    // Records where the token starts, taken just after its first character has been read.
    pPos = pos
    pRealPos = realPos

    if (c == Lex.EOF_CHAR)
      return Token.EOF

    if (c == '\n')
      return Token.NEWLINE

    if (c == '\'') {
      // character literals are not supported
      return Token.BADTOKEN
    }

    if (Lex.isDigit(c))
      return readNumber(c, tokenList)

    if (c == '"')
      return readStringL(c, tokenList)

    // Must run before isIdentifierStart, because '$' also starts identifiers: "$8" becomes a
    // numeric register, while "$sp" falls through to readIdentifier and the rTable lookup.
    if (isRegisterStart(c))
      return readRegister(c, tokenList)

    if (Lex.isIdentifierStart(c))
      return readIdentifier(c, tokenList)

    return readSeparator(c)
  }

  /**
   * Consumes the line end itself too, or stops at end of input.
   */
  def skipUntilEndOfLine(): Unit = {
    var c = getc
    while (c != '\n' && c != '\r' && c != Lex.EOF_CHAR)
      c = getc
  }

  private var isInComment = false

  // Runs in the constructor after every field above is initialised, loading the first line so getc
  // has input; placed earlier, the later initialisers would reset line, pos and lineNumber.
  readNextLine()

  /*=======================================================*/
  private def getNextNonWhiteChar(): Char = {
    var c = 0.toChar
    var break = false
    while (!break) {
      c = getc

      // skip comments
      while (c == ';') {
        skipUntilEndOfLine
        c = getc
      }

      if (c == ';') {
        skipUntilEndOfLine
        c = getc
      } else if (c == '/') {
        c = getc
        if (c == '/') {
          skipUntilEndOfLine
          c = ' '
        } else if (c == '*') {
          isInComment = true
          var break = false
          while (!break) {
            c = getc
            // An unterminated block comment ends at EOF_CHAR, which is then returned as end of
            // input.
            if (c == Lex.EOF_CHAR) {
              break = true
            } else if (c == '*') {
              c = getc
              if (c == '/') {
                c = ' '
                isInComment = false
                break = true
              } else {
                ungetc(c)
              }
            }
          }
        } else {
          // A lone '/' is returned as itself, with the next character left in the pushback slot
          // for readSeparator.
          ungetc(c)
          c = '/'
        }
      }

      break = !Lex.isBlank(c)
    }
    return c;
  }

  /*=======================================================*/
  private def readEscapeChar(): Char = {
    // Handles only \f, \n, \r and \t; any other escaped character, a quote or backslash included,
    // prints a message and yields '?'.
    val c = getc
    c match {
      case 'f' => return '\f'
      case 'n' => return '\n'
      case 'r' => return '\r'
      case 't' => return '\t'
      case _ => {
        Predef.print("*** Lex.readEscaleChar: c=`%c': internal error".format(c))
        return '?'
      }
    }
  }

  /*=======================================================*/
  private def readStringL(_c: Char, tokenList: TokenList): Token = {
    var c = _c;
    var tbuf = textBuffer

    // readToken already consumed the opening quote. The text up to the closing quote, escapes
    // translated, goes into textValue without quotes; a raw line end or end of input first gives
    // BADTOKEN, while an escaped \n is kept.
    c = getc
    while (c != '"') {
      if (c == '\\') {
        c = readEscapeChar
      } else if (c == '\n' || c == Lex.EOF_CHAR) {
        return Token.BADTOKEN
      }
      tbuf = tbuf + c
      c = getc
    }

    tokenList.textValue = tbuf
    return Token.StringL
  }

  /*=======================================================*/
  private def readNumber(_c: Char, tokenList: TokenList): Token = {
    var c = _c
    var tbuf = textBuffer
    var bitWidth = 0

    var value: Long = 0L

    // The character after the first digit picks the base: "0x", "0o" or "0b" select hex, octal or
    // binary, and anything else means decimal.
    var c2: Char = getc
    if (c == '0') {
      // Prefixed forms set longValue, textValue (lower-case prefix plus the digits as written) and
      // bitWidth, which is the digit count times bits per digit: "0X00FF" gives 255, "0x00FF" and
      // 16, and "0b101" gives 5 and 3. A prefix with no digits gives 0 and width 0.
      if (c2 == 'X' || c2 == 'x') {
        tbuf += "0x";
        var break = false
        while (!break) {
          c = getc
          if ('0' <= c && c <= '9') {
            tbuf += c
            bitWidth += 4
            value = value * 16 + (c - '0')
          } else if ('A' <= c && c <= 'F') {
            tbuf += c
            bitWidth += 4
            value = value * 16 + (c - 'A' + 10)
          } else if ('a' <= c && c <= 'f') {
            tbuf += c
            bitWidth += 4
            value = value * 16 + (c - 'a' + 10)
          } else
            break = true
        }
        tokenList.longValue = value
        tokenList.bitWidth = bitWidth
        tokenList.textValue = tbuf
        ungetc(c)
        return Token.HexConstant
      } else if (c2 == 'o' || c2 == 'O') {
        tbuf += "0o"
        var break = false
        while (!break) {
          c = getc
          if ('0' <= c && c <= '7') {
            tbuf += c
            value = value * 8 + (c - '0')
            bitWidth += 3
          } else
            break = true

        }
        tokenList.longValue = value
        tokenList.bitWidth = bitWidth
        tokenList.textValue = tbuf
        ungetc(c)
        return Token.OctConstant
      } else if (c2 == 'b' || c2 == 'B') {
        tbuf += "0b"
        var break = false
        while (!break) {
          c = getc
          if ('0' <= c && c <= '1') {
            tbuf += c
            bitWidth += 1
            value = value * 2 + (c - '0')
          } else
            break = true

        }
        tokenList.longValue = value
        tokenList.bitWidth = bitWidth
        tokenList.textValue = tbuf
        ungetc(c)
        return Token.BinConstant
      }
    }

    // decimal.
    value = (c - '0')
    // Digits accumulate from c and then c2: "123," yields 1, 12, 123 and pushes ',' back. Only
    // longValue is set, so textValue and bitWidth keep what the node held before.
    while ('0' <= c2 && c2 <= '9') {
      value = value * 10 + (c2 - '0')
      c2 = getc
    }
    ungetc(c2)
    tokenList.longValue = value
    return Token.IntConstant;
  }

  /*=======================================================*/
  private def readSeparator(c: Char): Token = {
    var c2 = 0.toChar
    // Characters '!' to '?' first try two-character operators with one character of lookahead,
    // pushed back when it does not continue the operator: "<<" is LSHIFT, but "<a" is LT with 'a'
    // pushed back. The rest come from the separator table.
    if ('!' <= c && c <= '?') {
      c match {
        case '/' => {
          c2 = getc
          c2 match {
            case '&' => return Token.SLASHAND
            case '|' => return Token.SLASHOR
            case '@' => return Token.SLASHEOR
            case _ => {
              ungetc(c2)
              return Token.SLASH
            }
          }
        }
        case '<' => {
          c2 = getc
          if (c2 == '<')
            return Token.LSHIFT
          else {
            ungetc(c2)
            return Token.LT
          }
        }

        case '>' => {
          c2 = getc
          if (c2 == '>') {
            return Token.RSHIFT
          } else {
            ungetc(c2)
            return Token.GT
          }
        }
        case ':' => {
          c2 = getc
          if (c2 == '=')
            return Token.COLONEQ
          else {
            ungetc(c2)
            return Token.COLON
          }
        }
        case '=' => {
          c2 = getc
          if (c2 == '=')
            return Token.EQEQ
          else {
            ungetc(c2)
            return Token.EQ
          }
        }
        case _ => return Lex.separator(c - '!')
      }
    } else
      // Outside that range only the listed characters are accepted; anything else prints a parse
      // error and throws Error, ending the scan.
      c match {
        case '@' => return Token.EOR
        case '[' => return Token.LBRACK
        case '\\' => return Token.BKSLASH
        case ']' => return Token.RBRACK
        case '^' => return Token.NOT
        case '{' => return Token.LBRACE
        case '|' => {
          c2 = getc
          if (c2 == '|')
            return Token.CONCAT
          else {
            ungetc(c2)
            return Token.OR
          }
        }

        case '}' => return Token.RBRACE
        case '~' => return Token.TILDA
        case _ => {
          error("parse error");
          throw new Error()
        }
      }
  }

  /*=======================================================*/
  private def readIdentifier(_c: Char, tokenList: TokenList): Token = {
    var c = _c
    var tbuf = textBuffer
    // Whether the line number changed while the name was read is passed on to expandMacro.
    val line0 = lineNumber

    tbuf = tbuf + c
    c = getc

    while (Lex.isIdentifierPart(c)) {
      tbuf = tbuf + c
      c = getc
    }
    ungetc(c)
    val line1 = lineNumber
    val name = tbuf
    tokenList.textValue = name
    var i = 0
    // Order matters: keywords come first, then '#' words, then register names, then macros, and
    // only a name matching none of them is an Identifier.
    var t = Lex.kTableLookup(name)

    if (t != null) {
      return t
    } else if (name.charAt(0) == '#') {
      var break = false
      while (!break) {
        c = getc
        if (c == '\n' || c == '\r' || c == Lex.EOF_CHAR)
          break = true
      }
      return readToken(tokenList);
    } else if ({
      i = Lex.rTableLookup(name); i != -1
    }) {
      tokenList.longValue = i
      return Token.Register
    } else if ({
      val macroStr = Lex.mTableLookup(name)
      macroStr != null
    }) {
      // The current line is rewritten with the macro text in place of the name, so scanning
      // restarts at the expansion and the token returned is the first one in it.
      expandMacro(name, Lex.mTableLookup(name), line0 != line1)
      return readToken(tokenList)
    } else {
      tokenList.textValue = name
      return Token.Identifier
    }
  }

  /*=======================================================*/
  private def readRegister(_c: Char, tokenList: TokenList): Token = {
    var c = _c
    var tbuf = textBuffer
    val line0 = lineNumber

    tbuf += c
    c = getc

    while (Lex.isDigit(c)) {
      tbuf += c
      c = getc
    }
    ungetc(c)
    val line1 = lineNumber
    val name = tbuf
    tokenList.textValue = name
    // "$31" gives longValue 31 and textValue "$31"; a following letter, as in "$1a", begins a new
    // token.
    tokenList.longValue = name.substring(1).toLong
    var t = Lex.kTableLookup(name)

    if (t != null) {
      return t
    } else {
      tokenList.textValue = name
      return Token.Register
    }
  }

  /*=======================================================*/
  private def isRegisterStart(c: Char): Boolean = {
    // The character after '$' is peeked and pushed back in both outcomes.
    if (c == '$') {
      val c2 = getc
      if (Lex.isDigit(c2)) {
        ungetc(c2)
        return true
      }
      ungetc(c2)
    }
    return false
  }

  /*=======================================================*/
  private def ungetc(c: Char): Unit = {
    // Holds one character, so a second ungetc before getc replaces the first; pushing back
    // EOF_CHAR leaves the slot empty.
    lastChar = c
  }

  /*=======================================================*/
  private def getc(): Char = {
    // The pushback slot is served first. Otherwise characters come from line, and when it runs out
    // readNextLine loads the next one, so directives and includes are handled here; EOF_CHAR is
    // returned once no line remains.
    while (lastChar == Lex.EOF_CHAR) {
      if (pos < lineSize) {
        val c = line.charAt(pos); pos += 1

        // column position, with tabs expanded to multiples of 8
        {
          // A tab at realPos 3 becomes 4 and then (4+7)/8*8 = 8; any other character adds 1.
          realPos += 1
          if (c == '\t')
            realPos = (realPos + 7) / 8 * 8
        }
        return c
      }
      readNextLine
      if (line == null)
        return Lex.EOF_CHAR

    }
    val c = lastChar
    lastChar = Lex.EOF_CHAR
    return c
  }

  /*=======================================================*/
  private def expandMacro(name: String, text: String, isPrevLine: Boolean): Unit = {
    var buf = ""
    var i = 0
    var isFirst = true
    var ns = name.length
    // Rebuilds the whole current line, replacing each whole-word occurrence of name; a match needs
    // a non-identifier character on both sides, so for macro N the words "NN" and "xN" are left
    // alone.
    var newPos = line.indexOf(name)
    while (i < lineSize) {
      if (line.charAt(i) == name.charAt(0)) {
        var j = 1
        var break = false
        while (!break && j < ns) {
          if (line.charAt(i + j) != name.charAt(j))
            break = true
          else
            j += 1
        }
        if (j == ns &&
          !Lex.isIdentifierPart(line.charAt(i + j)) &&
          (i == 0 || !Lex.isIdentifierPart(line.charAt(i - 1)))) {
          buf += text
          // pos moves to the first replacement: with N defined as 10, "li $t0, N\n" becomes "li
          // $t0, 10\n" and pos becomes 8.
          if (isFirst) {
            newPos = i
            isFirst = false
          }
          i = i + ns - 1
        } else {
          buf += line.charAt(i)
        }
      } else {
        buf += line.charAt(i)
      }
      i += 1
    }
    line = buf.toString
    lineSize = line.length
    pos = newPos
    // Drops the character readIdentifier pushed back, which belonged to the old line and would
    // otherwise be read ahead of the rewritten text.
    lastChar = Lex.EOF_CHAR
  }

  def getTextAround(): String = {
    // Takes up to 10 characters on each side of pos, clamped to the line.
    val begin = if (pos - 10 < 0) 0 else pos - 10
    val end = if (pos + 10 > lineSize) lineSize else pos + 10
    return line.substring(begin, end)
  }

  /**=======================================================
   * Reader class
   */
  class Reader(_filename: String) {
    val filename: String = _filename
    val src: BufferedSource = Source.fromFile(_filename)
    /**
     * Reads the whole file into memory at construction and closes the source at once, even if
     * reading fails; a missing file surfaces as FileNotFoundException from Source.fromFile.
     */
    val lines: List[String] = try {
      src.getLines().toList
    } finally {
      src.close
    }
    val numLines: Int = lines.length
    var line: String = null
    /**
     * Counts lines handed out and is also the index of the next one; Lex sets it when an include
     * starts and reads it back as the line number when that include ends.
     */
    var lineNum: Int = 0
    var lineSize: Int = 0
    var pos: Int = 0
    /**
     * The reader that included this file, or null for the outermost one.
     */
    var chain: Reader = null
    /**
     * Returns the lines in order, then null on every later call.
     */
    def readLine(): String = {
      if (lineNum < numLines) {
        line = lines(lineNum)
        lineNum += 1
        pos = 0
        return line
      } else
        return null
    }
    def close(): Unit = {
      // nothing to release: the source is closed once all lines are read
    }
  }
}
