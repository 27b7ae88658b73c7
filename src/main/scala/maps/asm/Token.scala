/*
 * Defines the assembler's token kinds: reserved words, punctuation, constant categories and a few
 * special markers, each a single shared Token instance created in the companion object. Each
 * instance gets its ordinal from a shared counter that increases in declaration order, so
 * reordering the vals changes every later ordinal. Code compares tokens by instance, not by text.
 */
package maps.asm

class Token(tokenString: String, id: Int, ordinalNum: Int) {

  /**
   * The auxiliary constructors take the ordinal first; for example this(5, 10) gives text "???",
   * id 10 and ordinal 5.
   */
  def this(n: Int, id: Int) = this("???", id, n)
  def this(n: Int, str: String) = this(str, 0, n)

  def getTokenString = tokenString

  /* A token is also identified by an id; tokens created from a string
   * have id 0, tokens created from a number carry that number. */
  def getId = id

  /**
   * Token does not override equals, so this compares instances: only the four shared constant-kind
   * objects match, and a separate Token built with the text "IntConstant" does not.
   */
  def isConstant(): Boolean = this == Token.IntConstant ||
    this == Token.HexConstant ||
    this == Token.BinConstant ||
    this == Token.OctConstant

  def ordinal = ordinalNum
}

object Token {
  /**
   * Must stay declared before the vals below; object fields initialise top to bottom, so moving it
   * after them would reset it to 0 once they are built, and later tokens would reuse ordinals.
   */
  var serial = 0

  // Each created token takes the next serial number as its ordinal
  def apply(s: String): Token = {
    val token = new Token(serial, s)
    serial += 1
    token
  }
  def apply(id: Int): Token = {
    val token = new Token(serial, id)
    serial += 1
    token
  }
  // Reserved words, ie assembler directives, instructions, and 
  // register names
  val DEFINE   = apply("#define")
  val _ALIGN   = apply(".align")
  val _TEXT    = apply(".text")
  val _DATA    = apply(".data")
  val _WORD    = apply(".word")
  val _BYTE    = apply(".byte")
  val _ASCII   = apply(".ascii")
  val _ASCIIZ  = apply(".asciiz")
  val _SPACE   = apply(".space")
  val _GLOBL   = apply(".globl")
  val HI       = apply("hi")
  val LO       = apply("lo")
  val LI       = apply("li")
  val LA       = apply("la")
  val J        = apply("j")
  val JAL      = apply("jal")     
  val BEQ      = apply("beq")
  val BNE      = apply("bne") 
  val ADDI     = apply("addi")
  val ADDIU    = apply("addiu")   
  val SLTI     = apply("slti")
  val SLTIU    = apply("sltiu")   
  val ANDI     = apply("andi")
  val ORI      = apply("ori")
  val XORI     = apply("xori")    
  val LUI      = apply("lui")
  val LB       = apply("lb")
  val LW       = apply("lw")      
  val SB       = apply("sb")
  val SW       = apply("sw")
  val MFHI     = apply("mfhi")    
  val MFLO     = apply("mflo")
  val MULT     = apply("mult")    
  val MULTU    = apply("multu")
  val DIV      = apply("div")     
  val DIVU     = apply("divu")
  val ADD      = apply("add")     
  val ADDU     = apply("addu")
  val SUB      = apply("sub")     
  val SUBU     = apply("subu")
  val AND      = apply("and")     
  val OR       = apply("or")
  val XOR      = apply("xor")     
  val NOR      = apply("nor")
  val SLL      = apply("sll")     
  val SRL      = apply("srl")
  val SRA      = apply("sra")     
  val SLLV     = apply("sllv")
  val SRLV     = apply("srlv")    
  val SRAV     = apply("srav")
  val SLT      = apply("slt")     
  val SLTU     = apply("sltu")
  val JR       = apply("jr")      
  val JALR     = apply("jalr")    
  val SYSCALL  = apply("syscall")
  val NOP      = apply("nop")

  // Punctuation
  val EQ = apply("=")
  val COLONEQ = apply(":=")
  val NOT = apply("^")
  val SLASHOR = apply("/|")
  val SLASHEOR = apply("/@")
  val SLASHAND = apply("/&")
  val SLASH = apply("/")
  val BKSLASH = apply("\\")
  val SHARP = apply("#")
  val OR_  = apply("|")
  val EOR = apply("@")
  val AND_  = apply("&")
  val CONCAT = apply("||")
  val PLUS = apply("+")
  val RSHIFT = apply(">>")
  val LSHIFT = apply("<<")
  val EQEQ = apply("==")
  val COMMA = apply(",")
  val QUOTE = apply("'")
  val Identifier = apply("IDENTIFIER") 
  val Register = apply("Register")
  val LPAREN = apply("(")
  val RPAREN = apply(")")
  val LBRACE = apply("{")
  val RBRACE = apply("}")
  val LBRACK = apply("[")
  val RBRACK = apply("]")
  val SEMICOLON = apply(";")
  val LT = apply("<")
  val GT = apply(">")
  val COLON = apply(":")
  val EXCLAM = apply("!")
  val DQUOTE = apply("\"")
  val DOLLAR = apply("$")
  val MOD = apply("%")
  val MINUS = apply("-")
  val DOT = apply(".")
  val STAR = apply("*")
  val QUESTION = apply("?")
  val TILDA = apply("~")
  
  /**
   * StringL follows the constant kinds but is not one of those isConstant checks.
   */
  val HexConstant = apply("HexConstant")
  val OctConstant = apply("OctConstant")
  val BinConstant = apply("BinConstant")
  val IntConstant = apply("IntConstant")
  val StringL = apply("StringL")

  /**
   * Built from a number, so each of these has text "???" and its argument as id: 10, -1 and 1000.
   */
  val NEWLINE = apply(10) 
  val EOF = apply(-1)
  val BADTOKEN = apply(1000)
}
