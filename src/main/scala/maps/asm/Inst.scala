/*
 * Models a MIPS-style machine instruction as an AST list node: the car holds the first operand and
 * the cdr chains the rest, while `image` accumulates the 32-bit encoding. The constructor stamps
 * the opcode and, for R-type ops, the funct field; callers then OR in register, shift, immediate
 * or target fields through the slot setters. The companion object defines the operation table,
 * maps parser tokens to ops, and offers `apply` factories that shape one to three operands into
 * the list. `toString` renders location, encoding and operands for debugging, and `print` renders
 * assembly text.
 */
package maps.asm

import scala.collection.immutable.HashMap

/** Represents a machine instruction */
class Inst(val op:Inst.Op, val numOperands:Int, car:AST, cdr:ASTList) extends ASTList(car, cdr) {
    /**
     * Built only by OR-ing, so no setter clears earlier bits: calling setRs(1) then setRs(2)
     * leaves rs equal to 3, so each slot should be set once.
     */
    var image:Int = 0
    var location:Int = 0

    def this() = this(null, 0, null, null)
    def this(op:Inst.Op) = this(op, 0, null, null)
    /**
     * A single operand is stored as the car with a null cdr, which `toString` and `print` both
     * handle.
     */
    def this(op:Inst.Op, car:AST) = this(op, 1, car, null)

    def getOp = this.op
    def getOpname() = this.op.name
    def getNumOperands() = this.numOperands

    // sets the opcode slot into my image
    def setOpcode():Unit = setOpcode(op.getOpcode)

    // sets the opcode slot into my image
    def setOpcode(code:Int):Unit = setSlot(code, 26, 0xfc000000)

    /**
     * Shifting before masking makes an oversized value lose its high bits instead of spilling into
     * the neighbouring field: setRs(33) keeps only 33 & 31 = 1, and setImmediate(-4) stores the
     * low 16 bits 0xfffc.
     */
    private def setSlot(v:Int, pos:Int, mask:Int):Unit = {
        image |= ((v << pos) & mask)
    }

    // sets the rs slot into my image
    def setRs(rs:Int):Unit = setSlot(rs, 21, 0x03e00000)

    // sets the rt slot into my image
    def setRt(rt:Int):Unit = setSlot(rt, 16, 0x001f0000)

    // sets the rd slot into my image
    def setRd(rd:Int):Unit = setSlot(rd, 11, 0x0000f800)

    // sets the shamt slot into my image
    def setShamt(shamt:Int):Unit = setSlot(shamt, 6, 0x000007c0)

    // sets the funct slot into my image
    def setFunct(funct:Int):Unit = {
        setSlot(funct, 0, 0x0000003f)
    }

    // sets the immediate slot into my image
    def setImmediate(imm:Int):Unit = {
        setSlot(imm, 0, 0x0000ffff)
    }

    // sets the target slot into my image
    def setTarget(target:Int):Unit = {
        setSlot(target, 0, 0x03ffffff)
    }

    def getImage():Int = image

    // object location setter and getter
    // mainly used for pretty-printing
    def setLocation(loc:Int):Unit = this.location = loc

    def getLocation():Int = this.location

    // constructor; an Inst made without an op keeps an empty image
    if (op != null) setOpcode(op.getOpcode)
    // R-type ops carry opcode 0 and keep their code in funct, so a fresh ADD has image 0x00000020
    // before any registers are set.
    if (op != null && op.isRType) {
        setFunct(op.getFunct)
    }

    def toString000():String = s"(${op.name} ${getCar} ${getCdr})\n"

    override def toString():String = {
        var buf:String = ""

        // Location and image print as eight hex digits, e.g. a location of 16 shows as
        // [0x00000010].
        buf += f"[0x${location}%08x] "
        buf += f"[0x${image}%08x] "
        buf += s"(${op.name}"
        if (getCar != null) {
            buf += s" ${getCar}"
        }
        if (getCdr != null) {
            var t:AST = getCdr
            // Walks the cdr chain while it is a list; a non-list tail is shown Lisp-style after "
            // . ".
            while (t.isInstanceOf[ASTList]) {
                buf += s" ${t.getCar}"
                t = t.getCdr
            }
            if (t != null) {
                buf += s" . $t"
            }
        }
        buf += ")\n"
        buf
    }

    override def print:String = {
        // The op name is left-padded to eight columns; operands come from nth, so numOperands must
        // match the list length, and any count above three prints "???".
        var s:String = f"${getOpname}%-8s"
        numOperands match {
            case 0 => {}
            case 1 => {s += f"${nth(0).print}%s"}
            case 2 => {s += f"${nth(0).print}%s, ${nth(1).print}%s"}
            case 3 => {s += f"${nth(0).print}%s, ${nth(1).print}%s, ${nth(2).print}%s"}
            case _ => {s += "???"}
        }
        s
    }

    override def accept(v:Visitor):Unit = v.atInst(this)
}

object Inst {
    /** Instruction types */
    val R_TYPE:Int = 0
    val I_TYPE:Int = 1
    val J_TYPE:Int = 2

    /**
     * The one-argument Op constructor gives code 0 and type 0, which is R_TYPE, so XXX and NOP
     * encode as opcode 0 and funct 0, an all-zero image.
     */
    val XXX = new Op("???")
    val J = new Op("j", 0x02, J_TYPE, "J")
    val JAL = new Op("jal", 0x03, J_TYPE, "J")
    val BEQ = new Op("beq", 0x04, I_TYPE, "s,t,o")
    val BNE = new Op("bne", 0x05, I_TYPE, "s,t,o")

    val ADDI = new Op("addi", 0x08, I_TYPE, "t,s,i")
    val ADDIU = new Op("addiu", 0x09, I_TYPE, "t,s,i")
    val SLTI = new Op("slti", 0x0a, I_TYPE, "t,s,i")
    val SLTIU = new Op("sltiu", 0x0b, I_TYPE, "t,s,i")
    val ANDI = new Op("andi", 0x0c, I_TYPE, "t,s,i")
    val ORI = new Op("ori", 0x0d, I_TYPE, "t,s,i")
    val XORI = new Op("xori", 0x0e, I_TYPE, "t,s,i")
    val LUI = new Op("lui", 0x0f, I_TYPE, "t,i") // rs is not used

    val LB = new Op("lb", 0x20, I_TYPE, "t,i(s)")
    val LW = new Op("lw", 0x23, I_TYPE, "t,i(s)")
    val SB = new Op("sb", 0x28, I_TYPE, "t,i(s)")
    val SW = new Op("sw", 0x2b, I_TYPE, "t,i(s)")

    val MFHI = new Op("mfhi", 0x10, R_TYPE, "d")
    val MFLO = new Op("mflo", 0x12, R_TYPE, "d")
    val MULT = new Op("mult", 0x18, R_TYPE, "s,t")
    val MULTU = new Op("multu", 0x19, R_TYPE, "s,t")
    val DIV = new Op("div", 0x1a, R_TYPE, "s,t")
    val DIVU = new Op("divu", 0x1b, R_TYPE, "s,t")
    val ADD = new Op("add", 0x20, R_TYPE, "d,s,t")
    val ADDU = new Op("addu", 0x21, R_TYPE, "d,s,t")
    val SUB = new Op("sub", 0x22, R_TYPE, "d,s,t")
    val SUBU = new Op("subu", 0x23, R_TYPE, "d,s,t")
    val AND = new Op("and", 0x24, R_TYPE, "d,s,t")
    val OR = new Op("or", 0x25, R_TYPE, "d,s,t")
    val XOR = new Op("xor", 0x26, R_TYPE, "d,s,t")
    val NOR = new Op("nor", 0x27, R_TYPE, "d,s,t")
    val SLL = new Op("sll", 0x00, R_TYPE, "d,t,a")
    val SRL = new Op("srl", 0x02, R_TYPE, "d,t,a")
    val SRA = new Op("sra", 0x03, R_TYPE, "d,t,a")
    val SLLV = new Op("sllv", 0x04, R_TYPE, "d,t,s")
    val SRLV = new Op("srlv", 0x06, R_TYPE, "d,t,s")
    val SRAV = new Op("srav", 0x07, R_TYPE, "d,t,s")
    val SLT = new Op("slt", 0x2a, R_TYPE, "d,s,t")
    val SLTU = new Op("sltu", 0x2b, R_TYPE, "d,s,t")
    val JR = new Op("jr", 0x08, R_TYPE, "s")
    val JALR = new Op("jalr", 0x09, R_TYPE, "d,s")
    val SYSCALL = new Op("syscall", 0x0c, R_TYPE, "")

    // a pseudo instruction
    val NOP = new Op("nop")

    /**
     * XXX has no token entry, and Token.ADD appears twice; the later pair repeats the same value,
     * so the map is unchanged by it.
     */
    protected val opMap:HashMap[Token,Op] = HashMap(
        Token.MFHI->MFHI,
        Token.MFLO->MFLO,
        Token.MULT->MULT,
        Token.MULTU->MULTU,
        Token.DIV->DIV,
        Token.DIVU->DIVU,
        Token.ADD->ADD,
        Token.J->J,
        Token.JAL->JAL,
        Token.BEQ->BEQ,
        Token.BNE->BNE,
        Token.ADDI->ADDI,
        Token.ADDIU->ADDIU,
        Token.SLTI->SLTI,
        Token.SLTIU->SLTIU,
        Token.ANDI->ANDI,
        Token.ORI->ORI,
        Token.XORI->XORI,
        Token.LUI->LUI,
        Token.LB->LB,
        Token.LW->LW,
        Token.SB->SB,
        Token.SW->SW,
        Token.ADD->ADD,
        Token.ADDU->ADDU,
        Token.SUB->SUB,
        Token.SUBU->SUBU,
        Token.AND->AND,
        Token.OR->OR,
        Token.XOR->XOR,
        Token.NOR->NOR,
        Token.SLL->SLL,
        Token.SRL->SRL,
        Token.SRA->SRA,
        Token.SLLV->SLLV,
        Token.SRLV->SRLV,
        Token.SRAV->SRAV,
        Token.SLT->SLT,
        Token.SLTU->SLTU,
        Token.JR->JR,
        Token.JALR->JALR,
        Token.SYSCALL->SYSCALL,
        Token.NOP->NOP
    )

    /**
     * A token without an entry is treated as an internal fault and raises an Error rather than
     * returning a placeholder op.
     */
    def toOp(token:Token):Op = {
        opMap.get(token) match {
            case Some(op) => op
            case None => throw new Error(s"Internal error: Inst.toOp($token) failed")
        }
    }

    def apply(opToken:Token, opr1:AST, opr2:AST, opr3:AST):Inst = {
        apply(toOp(opToken), opr1, opr2, opr3)
    }

    /** case with 3 operands */
    def apply(op:Op, opr1:AST, opr2:AST, opr3:AST):Inst = {
        // Operands become the chain opr1 → opr2 → opr3, which `print` reads back as nth(0), nth(1)
        // and nth(2).
        new Inst(op, 3, opr1, new ASTList(opr2, new ASTList(opr3)))
    }

    /** case with 2 operands */
    def apply(op:Op, opr1:AST, opr2:AST):Inst = {
        new Inst(op, 2, opr1, new ASTList(opr2))
    }

    /** case with 1 operands */
    def apply(op:Op, opr1:AST):Inst = {
        new Inst(op, opr1)
    }

    /** case with no operands */
    def apply(op:Op):Inst = {
        new Inst(op)
    }

    def apply(op:Op, opr1:Expr, opr2:Expr) = {
    }

    // Op: operation name + type + opcode/fmt[+funct]
    class Op(nam:String, cod:Int, typ:Int, f:String) {
        def this(name:String) = {
            this(name, 0, 0, "?")
        }

        val name:String = nam
        val code:Int = cod
        val iType:Int = typ
        val fmt:String = f
        /**
         * The single code value goes to a different slot by type: J's 0x02 becomes the opcode,
         * while SRL's 0x02 becomes the funct beside opcode 0.
         */
        val opcode:Int = typ match {
            case R_TYPE => 0
            case _ => code
        }
        val funct = typ match {
            case R_TYPE => code
            case _ => 0
        }

        def getOpcode:Int = opcode
        def getFunct:Int = funct
        def isRType:Boolean = (iType == R_TYPE)
    }
}
