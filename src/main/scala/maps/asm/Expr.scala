package maps.asm;

/**
 * A node for <EXPR> in MAPS assembly language.
 */
class Expr(val op: Expr.Op, car: AST, cdr: ASTList) extends ASTList(car, cdr) {
  /*
   * bitWidth : int
   * size of the value of this expression in bits
   */
  var bitWidth: Int = 0

  /**
   * Constructs a node without any op and operand.
   * @see ASTList
   */
  def this() = this(null, null, null)

  /**
   * Constructs a node without any op and operand.
   * @see ASTList
   * @param bw : int
   */
  def this(bw: Int) = {
    this()
    bitWidth = bw
  }

  /**
   * Constructs a <EXPR> node with an op.
   */
  def this(op: Expr.Op, car: AST) = this(op, car, null)

  /**
   * getBitWidth : int
   * returns the size of the value of this expression in bits.
   */
  def getBitWidth = bitWidth

  /**
   * setBitWidth
   * sets the size of the value of this expression in bits.
   */
  def setBitWidth(bw: Int): Unit = bitWidth = bw

  /**
   * isConstant : boolean
   * returns true if this expression is evaluatable in compile time.
   */
  def isConstant(): Boolean = false

  /**
   * getOp : Op
   * returns op
   */
  def getOp(): Expr.Op = op

  /**
   * firstExpr : Expr
   * returns the first operand.
   */
  def firstExpr(): Expr = nth(0) match {
    // A null or non-Expr first operand does not match the type pattern and throws an Error.
    case v: Expr => v
    case _ => throw new Error("Expr.firstExpr: not a Expr object")
  }

  /**
   * getValue : long
   * returns the value which is computed in compile time.
   */
  def getValue(): Long = {
    // hi keeps bits 16-31 and lo bits 0-15, e.g. 0x12345678 gives 0x1234 and 0x5678.
    if (op == Expr.Op.HI) (firstExpr.getValue() >>> 16) & 0xFFFFL
    else if (op == Expr.Op.LO) firstExpr.getValue & 0xFFFFL
    else if (op == Expr.Op.MINUS) - firstExpr.getValue()
    else -1L
  }

  /**
   * toString : String
   * returns a S-expression notation
   */
  override def toString(): String = {
    "(" + op.name + " " + bitWidth + " " + getCar + " " + getCdr + ")"
  }

  /**
   * print : String
   * returns the original expression which is an instance of this class.
   */
  override def print(): String = {
    if (this.op == Expr.Op.HI) "hi(" + nth(0).print() + ")"
    else if (this.op == Expr.Op.LO) "lo(" + nth(0).print() + ")"
    else if (this.op == Expr.Op.MINUS) "-" + nth(0).print()
    else "???"
  }

  /**
   * accept : void
   * calls atExpr.
   * @see Visitor
   */
  override def accept(v: Visitor) = v.atExpr(this)
}

/**
 * functions for creating a node.
 */
object Expr {
  /**
   * opr1 becomes car, and opr2 and opr3 are chained into a two-element tail list.
   */
  def apply(op: Op, opr1: AST, opr2: AST, opr3: AST): Expr = {
    return apply(op, opr1, new ASTList(opr2, new ASTList(opr3)))
  }

  def apply(op: Op, opr1: AST, opr2: ASTList): Expr = {
    return new Expr(op, opr1, opr2)
  }

  def apply(op: Op, opr1: AST): Expr = {
    return new Expr(op, opr1)
  }

  def apply(token: Token, opr1: Expr, opr2: Expr): Expr = {
    // An Expr is an ASTList, so this resolves to the ASTList overload and opr2 itself becomes the
    // tail.
    return apply(toOp(token), opr1, opr2)
  }

  def apply(token: Token, opr1: Expr): Expr = {
    return apply(toOp(token), opr1)
  }

  /**
   * Any other token yields a null op. getValue then returns -1, print returns "???", and toString
   * fails on op.name.
   */
  def toOp(token: Token): Op = {
      if      (token == Token.HI)    return Op.HI
      else if (token == Token.LO)    return Op.LO
      else if (token == Token.MINUS) return Op.MINUS
      return null
  }

  /**
   * Op : class
   * tag for op
   */
  class Op(val name: String) {
    def getName() = name
  }

  /**
   * Op objects
   */
  object Op {
    /**
     * Op has no equals, so == is identity and only these three instances match.
     */
    val HI    = new Op("hi")
    val LO    = new Op("lo")
    val MINUS = new Op("-")
  }
}
