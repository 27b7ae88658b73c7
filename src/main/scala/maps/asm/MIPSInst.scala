/*
 * Defines syntax-tree nodes for MIPS instructions, one class per instruction category, each with a
 * companion whose factories turn a token or op plus operands into a node. Every factory stores the
 * first operand as the node's car and chains the remaining ones in nested ASTList cells, recording
 * how many operands were given. Each node's accept calls a visitor method for its own category, so
 * a visitor tells categories apart by which method is called. Composite and pseudo instructions
 * use their own Op classes, found through token maps. They extend ASTList directly, carry a
 * mutable location set after construction, and render themselves through toString and print.
 */
package maps.asm

import scala.collection.immutable.HashMap

/**
 * MIPS instructions (real & pseudo)
 */
object MIPSInst {

    object BranchInst {
	/**
	 * Token overload: Inst.toOp converts the token to an Inst.Op, then the Op overload builds the
	 * node.
	 */
	def make(opToken: Token, opr1: AST, opr2: AST, opr3: AST): BranchInst = {
	    make(Inst.toOp(opToken), opr1, opr2, opr3)
	}
	def make(op: Inst.Op, opr1: AST, opr2: AST, opr3: AST): BranchInst = {
            // Chains opr1 -> opr2 -> opr3 with count 3, so nth(0), nth(1) and nth(2) return them
            // in argument order.
            new BranchInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
	}
    }
    // Branch node; the auxiliary constructors give 0 operands (null car and cdr) or 1 operand
    // (null cdr).
    class BranchInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atBranchInst(this)
    }

    object CompositeInst {
	/**
	 * CompositeInst.Op is a class for operations of composite instructions.
	 */
	class Op(val name:String)
	/**
	 * XXX is not in opMap, so toOp never returns it.
	 */
	val XXX = new Op("???")
	val LI  = new Op("li")
	val LA  = new Op("la")
	/**
	 * Only the LI and LA tokens are keys, so toOp throws for every other token.
	 */
	val opMap = HashMap[Token, Op](Token.LI -> LI, Token.LA -> LA);

	/**
	 * Looks the token up in opMap; a missing key throws an Error whose message names the token
	 * instead of returning null.
	 */
	def toOp(token:Token) = {
	    opMap.get(token) match {
		case Some(op) => op
			case None => throw new Error("Internal error: CompositeInst.toOp(" + token + ") failed")
	    }
	}
	/**
	 * The make overloads come in pairs: the Token form resolves through toOp and the Op form
	 * constructs, with the operand count equal to the number of operands passed.
	 */
	def make(op:Token, opr1:AST, opr2:AST, opr3:AST): CompositeInst = make(toOp(op), opr1, opr2, opr3)
	def make(op:Op,    opr1:AST, opr2:AST, opr3:AST): CompositeInst = {
	    new CompositeInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
	}
	def make(opToken:Token, opr1:AST, opr2:AST): CompositeInst = {
	    make(toOp(opToken), opr1, opr2)
	}
	def make(op:Op, opr1:AST, opr2:AST): CompositeInst = {
	    new CompositeInst(op, 2, opr1, new ASTList(opr2))
	}
	def make(opToken:Token, opr1:AST): CompositeInst = {
	    make(toOp(opToken), opr1)
	}
	/**
	 * The one-operand form uses the auxiliary constructor, so the count is 1 and cdr is null.
	 */
	def make(op:Op, opr1:AST): CompositeInst = {
	    new CompositeInst(op, opr1)
	}
	def make(opToken:Token): CompositeInst = {
	    make(toOp(opToken))
	}
	def make(op:Op): CompositeInst = {
	    new CompositeInst(op)
	}
	/**
	 * Expr arguments delegate to the two-operand Op form and produce the same node shape as the
	 * AST version.
	 */
	def make(token:Token, opr1:Expr, opr2:Expr) : CompositeInst = make(toOp(token), opr1, opr2)
    }
    // Extends ASTList rather than Inst: the node is itself its operand list, with car as the first
    // operand and cdr as the rest.
    class CompositeInst(_op:CompositeInst.Op, _nOpr:Int, car:AST, cdr:ASTList) extends ASTList(car, cdr) {
	protected val op = _op
   	protected val numOperands = _nOpr;
	/**
	 * Starts at 0 until setLocation is called; toString shows it as eight hex digits.
	 */
	protected var location = 0;
	/**
	 * Stays null until setInstList; toString prints this list only when it is non-null.
	 */
	protected var instList:ASTList = null;
 
	def this()     = this(null, 0, null, null)
        def this(op:CompositeInst.Op) = this(op, 0, null, null)
        def this(op:CompositeInst.Op, car:AST) = this(op, 1, car, null)

	def getOpname() = op.name
	def getNumOperands() = numOperands
	def getOp() = op
	def getInstList() = instList
	def setInstList(insts:ASTList) {
	    instList = insts
	}
	def setLocation(loc:Int) {
	    location = loc
	}
	def getLocation() = location

	/**
	 * Lisp-style dump, for example location 4096 with two operands gives "[0x00001000] (li a b)\n"
	 * followed by the attached list's text.
	 */
	override def toString() = {
	    var buf = "[0x%08x] ".format(location)
	    buf = buf + "(" + op.name
	    if (getCar() != null) {
		buf = buf + " " + getCar()
	    }
	    if (getCdr() != null) {
		var t = getCdr()
		// Walks the cdr chain and appends each cell's car until it reaches a value that is not an
		// ASTList.
		while (t.isInstanceOf[ASTList]) {
		    buf = buf + " " + t.getCar()
		    t = t.getCdr()
		}
		// A non-null tail that is not a list is printed after " . " as a dotted pair, so an
		// irregular chain still shows up in the dump.
		if (t != null) {
		    buf = buf + " . " + t
		}
	    }
	    buf = buf + ")\n"
	    // The attached list is appended after the newline, so the node's own line comes first and
	    // the list's text follows it.
	    val instList = getInstList()
	    if (instList != null) {
		buf = buf + instList.toString()
	    }
	    buf
	}

	def toString000() = "(" + op.name + " " + getCar() + " " + getCdr() + ")\n";
    
	/**
	 * Pads the op name to width 8, then prints operands chosen by numOperands rather than the
	 * list's real length; if the operands print as x and y, "la" gives "la      x, y".
	 */
	override def print() = {
	    var s = "%-8s".format(getOpname())
            numOperands match {
	        case  0 => s
	        case  1 => s + "%s".format(nth(0).print)
	        case  2 => s + "%s, %s".format(nth(0).print, nth(1).print)
		case  3 => s + "%s, %s, %s".format(nth(0).print, nth(1).print, nth(2).print)
		// Any count above 3 prints "???" after the padded name.
		case  _ => s + "???"
	    }
	}
     
	override def accept(v:Visitor) = v.atCompositeInst(this)
    }

    // Uses apply instead of make, so IInst(op, a, b) or IInst(op, a, b, c) builds a node without
    // new; 2- and 3-operand forms only.
    object IInst {
        def apply(op: Inst.Op, opr1: AST, opr2: AST, opr3: AST) = {
            new IInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
        }
        def apply(opToken:Token, opr1: AST, opr2: AST, opr3: AST): IInst = apply(Inst.toOp(opToken), opr1, opr2, opr3)
        def apply(op: Inst.Op, opr1: AST, opr2: AST) = {
            new IInst(op, 2, opr1, new ASTList(opr2))
        }
        def apply(opToken:Token, opr1: AST, opr2: AST): IInst = apply(Inst.toOp(opToken), opr1, opr2)
    }
    // I-type node; only its accept target, atIInst, differs from the other Inst subclasses here.
    class IInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atIInst(this)
    }

    // Only a two-operand factory; the auxiliary constructors still allow 0 or 1 operands.
    object JALRInst {
	def make(opToken: Token, opr1: AST, opr2: AST): JALRInst = {
	    make(Inst.toOp(opToken), opr1, opr2)
	}
	def make(op: Inst.Op, opr1: AST, opr2: AST): JALRInst = {
            new JALRInst(op, 2, opr1, new ASTList(opr2))
	}
    }
    class JALRInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atJALRInst(this)
    }

    // Single-operand factory going through the 1-operand constructor, so cdr is null.
    object JInst {
	def apply(opToken: Token, opr1: AST): JInst = apply(Inst.toOp(opToken), opr1)
	def apply(op: Inst.Op, opr1: AST) = {
            new JInst(op, opr1)
	}
    }
    class JInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atJInst(this)
    }

    // Single-operand factory like JInst, but the node dispatches to atJRInst.
    object JRInst {
	def make(opToken: Token, opr1: AST): JRInst = {
	    make(Inst.toOp(opToken), opr1)
	}
	def make(op: Inst.Op, opr1: AST): JRInst = {
            new JRInst(op, opr1)
	}
    }
    class JRInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atJRInst(this)
    }

    // Built with Inst.Op through Inst.toOp, not with CompositeInst.LI, so this node is an Inst,
    // not a CompositeInst; 2- and 3-operand forms.
    object LIInst {
	def make(opToken: Token, opr1: AST, opr2: AST, opr3: AST): LIInst = {
	    make(Inst.toOp(opToken), opr1, opr2, opr3)
	}
	def make(op: Inst.Op, opr1: AST, opr2: AST, opr3: AST): LIInst = {
            new LIInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
	}
	def make(opToken: Token, opr1: AST, opr2: AST): LIInst = {
	    make(Inst.toOp(opToken), opr1, opr2)
	}
	def make(op: Inst.Op, opr1: AST, opr2: AST): LIInst = {
            new LIInst(op, 2, opr1, new ASTList(opr2))
	}
    }
    class LIInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atLIInst(this)
    }

    object LoadStoreInst {
	def make(opToken: Token, opr1: AST, opr2: AST, opr3: AST): LoadStoreInst = {
	    make(Inst.toOp(opToken), opr1, opr2, opr3)
	}
	/**
	 * opr1, opr2 and opr3 become nth(0), nth(1) and nth(2), the positions the print override below
	 * reads.
	 */
	def make(op: Inst.Op, opr1: AST, opr2: AST, opr3: AST): LoadStoreInst = {
            new LoadStoreInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
	}
    }
    class LoadStoreInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        // operands are (register, base, displacement), printed as "reg, disp(base)"
        override def print() =
            "%-8s%s, %s(%s)".format(getOpname(), nth(0).print(), nth(2).print(), nth(1).print())

        override def accept(v: Visitor) = v.atLoadStoreInst(this)
    }

    // Single-operand apply factory; the Token form resolves through Inst.toOp first.
    object MoveFromInst {
        def apply(op: Inst.Op, opr1: AST) = {
            new MoveFromInst(op, opr1)
        }
	def apply(opToken: Token, opr1: AST): MoveFromInst = apply(Inst.toOp(opToken), opr1)
    }
    class MoveFromInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atMoveFromInst(this)
    }

    // Two operands only, chained as opr1 -> opr2 with count 2.
    object MultInst {
	def make(opToken: Token, opr1: AST, opr2: AST): MultInst = {
	    make(Inst.toOp(opToken), opr1, opr2)
	}
	def make(op: Inst.Op, opr1: AST, opr2: AST): MultInst = {
            new MultInst(op, 2, opr1, new ASTList(opr2))
	}
    }
    class MultInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atMultInst(this)
    }

    // Same scheme as CompositeInst: a private Op type, a token map, toOp that throws on unknown
    // tokens, and paired Token/Op make overloads.
    object PseudoInst {
        /**
         * PseudoInst.Op is a class for operations of pseudo instructions
         * such as .align, .text and .data.
         */
        class Op(_name:String) {
            val name = _name
        }
        /**
         * XXX is outside opMap, so toOp never yields it.
         */
        val XXX    = new Op("???")
        val _ALIGN = new Op(".align")
        val _TEXT  = new Op(".text")
        val _DATA  = new Op(".data")
        val _WORD  = new Op(".word")
        val _BYTE  = new Op(".byte")
        val _ASCII = new Op(".ascii")
        val _ASCIIZ = new Op(".asciiz")
        val _SPACE = new Op(".space")
        val _GLOBL = new Op(".globl")
        /**
         * Maps the nine directive tokens one-to-one onto the Op values above.
         */
        val opMap = HashMap[Token, Op](Token._ALIGN -> _ALIGN, Token._TEXT -> _TEXT,
	                            Token._DATA -> _DATA, Token._WORD -> _WORD, Token._BYTE -> _BYTE,
				    Token._ASCII -> _ASCII, Token._ASCIIZ -> _ASCIIZ,
				    Token._SPACE -> _SPACE, Token._GLOBL -> _GLOBL)

        /**
         * Throws an Error naming the token when it is not one of the nine directive keys.
         */
        def toOp(token:Token) = {
            opMap.get(token) match {
                case Some(op) => op
                case None => throw new Error("Internal error: PseudoInst.toOp(" + token + ") failed")
            }
        }

        def make(op:Token, opr1:AST, opr2:AST, opr3:AST): PseudoInst = make(toOp(op), opr1, opr2, opr3)
        def make(op:Op,    opr1:AST, opr2:AST, opr3:AST): PseudoInst = {
            new PseudoInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
        }
        def make(opToken:Token, opr1:AST, opr2:AST): PseudoInst = {
            make(toOp(opToken), opr1, opr2)
        }
        def make(op:Op, opr1:AST, opr2:AST): PseudoInst = {
            new PseudoInst(op, 2, opr1, new ASTList(opr2))
        }
        def make(opToken:Token, opr1:AST): PseudoInst = {
            make(toOp(opToken), opr1)
        }
        def make(op:Op, opr1:AST): PseudoInst = {
            new PseudoInst(op, opr1)
        }
        def make(opToken:Token): PseudoInst = {
            make(toOp(opToken))
        }
        def make(op:Op): PseudoInst = {
            new PseudoInst(op)
        }
        /**
         * Expr arguments delegate to the two-operand Op form.
         */
        def make(token:Token, opr1:Expr, opr2:Expr) : PseudoInst = make(toOp(token), opr1, opr2)
    }
    // Same layout as CompositeInst but without an attached instruction list, so toString ends
    // right after ")\n".
    class PseudoInst(_op:PseudoInst.Op, nOpr:Int, car:AST, cdr:ASTList) extends ASTList(car, cdr) {
        protected val op = _op
        protected val numOperands = nOpr;
        protected var location = 0;

        def this(op:PseudoInst.Op) = this(op, 0, null, null)
        def this(op:PseudoInst.Op, car:AST) = this(op, 1, car, null)

        def getOpname() = op.name
        def getNumOperands() = numOperands
        def getOp() = op
        def setLocation(loc:Int) {
            location = loc
        }
        def getLocation() = location

        override def toString() = {
            var buf = "[0x%08x] ".format(location)
            buf = buf + "(" + op.name
            if (getCar() != null) {
                buf = buf + " " + getCar()
            }
            if (getCdr() != null) {
                var t = getCdr()
                while (t.isInstanceOf[ASTList]) {
                    buf = buf + " " + t.getCar()
                    t = t.getCdr()
                }
                if (t != null) {
                    buf = buf + " . " + t
                }
            }
            buf = buf + ")\n"
            buf
        }
 
        def toString000() = "(" + op.name + " " + getCar() + " " + getCdr() + ")\n";
    
        /**
         * Same padded format as CompositeInst.print; a ".word" with one operand printing as n
         * gives ".word   n".
         */
        override def print() = {
	    var s = "%-8s".format(getOpname())
            numOperands match {
	        case  0 => s
	        case  1 => s + "%s".format(nth(0).print)
	        case  2 => s + "%s, %s".format(nth(0).print, nth(1).print)
		case  3 => s + "%s, %s, %s".format(nth(0).print, nth(1).print, nth(2).print)
		// More than three operands print "???" after the padded name.
		case  _ => s + "???"
	    }
	}
     
        override def accept(v:Visitor) = v.atPseudoInst(this)
    }

/*
 * Category R type instruction (arithmetic & logical operations)
 */
    object RInst {
        /**
         * RInst has only the three-operand form; the Token overload resolves through Inst.toOp.
         */
        def apply(opToken:Token, opr1: AST, opr2: AST, opr3: AST): RInst = apply(Inst.toOp(opToken), opr1, opr2, opr3)

	def apply(op: Inst.Op, opr1: AST, opr2: AST, opr3: AST) = {
            new RInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
        }
    }
    class RInst(_op:Inst.Op, nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atRInst(this)
    }

/*
 * Category S type instruction (shift operations)
 */
    object ShiftInst {
	def make(opToken:Token, opr1: AST, opr2: AST, opr3: AST): ShiftInst = {
	    make(Inst.toOp(opToken), opr1, opr2, opr3)
	}
	/**
	 * Chains the three shift operands as opr1 -> opr2 -> opr3 with count 3.
	 */
	def make(op: Inst.Op, opr1: AST, opr2: AST, opr3: AST): ShiftInst = {
            new ShiftInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
	}
    }
    // Same layout as ShiftVInst; the two differ only in which visitor method accept calls.
    class ShiftInst(_op:Inst.Op, _nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, _nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atShiftInst(this)
    }

    object ShiftVInst {
        def make(opToken:Token, opr1:AST, opr2:AST, opr3:AST): ShiftVInst = {
            make(Inst.toOp(opToken), opr1, opr2, opr3)
        }
        /**
         * Same three-operand chain as ShiftInst, but the node dispatches to atShiftVInst.
         */
        def make(op:Inst.Op, opr1:AST, opr2:AST, opr3:AST): ShiftVInst = {
            new ShiftVInst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
        }
    }
    class ShiftVInst(_op:Inst.Op, _nOpr:Int, car:AST, cdr:ASTList) extends Inst(_op, _nOpr, car, cdr) {
        def this(op:Inst.Op) = this(op, 0, null, null)
        def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

        override def accept(v: Visitor) = v.atShiftVInst(this)
    }
}
