/*
 * Models one MIPS instruction for a simulator: setCode stores a 32-bit word, decode splits it into
 * register indices, immediates and branch or jump targets and picks an MIPSOp, and the dispatch
 * methods then apply its effect to the registers, memory and syscall layer reached through env.
 * There are two execution modes. dispatch does the whole effect in one step. dispatch0 followed by
 * dispatch1 splits it, keeping branch outcomes, loaded values and jump-register targets in private
 * fields between the stages. Calls must run setCode, then decode, then either dispatch or
 * dispatch0 and dispatch1 on the same object, because each step reads fields the previous one
 * wrote.
 */
package maps

/**
 * MIPS instruction.
 */
class MIPSIns(e:Env[MIPSRegs]) extends Ins[MIPSRegs](e) {

  private final val EXCEPTION_HANDLER = 0x80000080
  /**
   * Written to the next pc by SYSCALL in both modes when the syscall layer returns a nonzero
   * value.
   */
  private final val STOP_HANDLER      = -4

  /**
   * Stays null until decode succeeds; calling any dispatch method before then fails at op.inc with
   * a NullPointerException.
   */
  private var op: Op          = null
  private var code:Int        = 0
  private var rs:Int          = 0
  private var rt:Int          = 0
  private var rd:Int          = 0
  private var shamt:Int       = 0
  /**
   * Both immediates are kept because arithmetic, compare and memory instructions use the signed
   * form, while logical instructions and LUI use the zero-extended one.
   */
  private var signExtImm:Int  = 0
  private var zeroExtImm:Int  = 0
  private var branchAddr:Int  = 0
  private var jumpAddr:Int    = 0

  /**
   * These three fields carry results from dispatch0 to dispatch1, so they are only meaningful
   * between those two calls for the same decode.
   */
  private var condition:Boolean = false // for branches
  private var loadedValue:Int = 0  // for loads
  private var temp:Int = 0 // for R-type instructions

  private var fun0 : () => Unit = _
  private var fun1 : () => Unit = _

  /**
   * Sets the raw instruction code.
   */
  override def setCode(code:Int){
    // Only stores the word; every decoded field keeps its old value until decode runs again.
    this.code = code
  }

  /**
   * Instruction decode method.
   */
  override def decode(nextpc:Int) {

    // Common decoding patterns should be kept here (i.e. things that
    // needs to be computed only once).

    // I-type decoding
    rt = (code >>> 16) & 0x1f
    // rs and rt are extracted for every format, including J-type, where the execute methods ignore
    // them.
    rs = (code >>> 21) & 0x1f
    // toShort keeps the low 16 bits and sign-extends them on widening back to Int, so a field of
    // 0xFFFC becomes -4.
    signExtImm = code.toShort
    // The same field of 0xFFFC gives 65532 here.
    zeroExtImm = code & 0xffff
    // The offset counts words and is relative to nextpc, not to this instruction: nextpc
    // 0x00400008 with offset -4 gives 0x00400008 - 16 = 0x003FFFF8.
    branchAddr = nextpc + (signExtImm << 2)

    // J-type decoding
    jumpAddr = (nextpc & 0xf0000000) | ((code & 0x3ffffff) << 2)

    // Here we use >>> (logical shift) instead of >> (arithmetic
    // shift) because Scala does not have unsigned byte datatype.
    val op5 = code >>> 26
    // jumpAddr, computed just above, keeps the top 4 bits of nextpc and appends the 26-bit target
    // shifted left by 2: nextpc 0x00400004 with target 0x0100000 gives 0x00400000. op5 is the top
    // 6 bits, and the logical shift keeps it in 0..63 even when bit 31 is set.
    op5 match {

      // R-type instructions have opcode 0 and use the funct field for
      // decoding.
      case 0x0 =>
        // funct is only read for opcode 0; the other formats reuse these low bits as part of the
        // immediate or jump target.
        val funct = code & 0x3f
        // R-type decoding
        shamt = (code >>> 6)  & 0x1f
        // rd and shamt are set only on this path, so after an I- or J-type decode they still hold
        // whatever an earlier R-type decode left.
        rd    = (code >>> 11) & 0x1f

        funct match {
          case 0x00 => op = MIPSOp.SLL
          case 0x02 => op = MIPSOp.SRL
          case 0x03 => op = MIPSOp.SRA
          case 0x04 => op = MIPSOp.SLLV
          case 0x06 => op = MIPSOp.SRLV
          case 0x07 => op = MIPSOp.SRAV
          case 0x08 => op = MIPSOp.JR
          case 0x09 => op = MIPSOp.JALR
          case 0x0c => op = MIPSOp.SYSCALL
          case 0x10 => op = MIPSOp.MFHI
          case 0x12 => op = MIPSOp.MFLO
          case 0x18 => op = MIPSOp.MULT
          case 0x19 => op = MIPSOp.MULTU
          case 0x1a => op = MIPSOp.DIV
          case 0x1b => op = MIPSOp.DIVU
          case 0x20 => op = MIPSOp.ADD
          case 0x21 => op = MIPSOp.ADDU
          case 0x22 => op = MIPSOp.SUB
          case 0x23 => op = MIPSOp.SUBU
          case 0x24 => op = MIPSOp.AND
          case 0x25 => op = MIPSOp.OR
          case 0x26 => op = MIPSOp.XOR
          case 0x27 => op = MIPSOp.NOR
          case 0x2a => op = MIPSOp.SLT
          case 0x2b => op = MIPSOp.SLTU
          // The Error leaves op as it was before this decode, so the object must not be dispatched
          // after a failed decode.
          case _ => println("unknown funct code"+funct)
            throw new Error("illegal instruction: code="+code)
        }
      // I- and J-type instructions have non-zero opcodes.
      case 0x02 => op = MIPSOp.J
      case 0x03 => op = MIPSOp.JAL
      case 0x04 => op = MIPSOp.BEQ
      case 0x05 => op = MIPSOp.BNE
      case 0x08 => op = MIPSOp.ADDI
      case 0x09 => op = MIPSOp.ADDIU
      case 0x0a => op = MIPSOp.SLTI
      case 0x0b => op = MIPSOp.SLTIU
      case 0x0c => op = MIPSOp.ANDI
      case 0x0d => op = MIPSOp.ORI
      case 0x0e => op = MIPSOp.XORI
      case 0x0f => op = MIPSOp.LUI
      case 0x20 => op = MIPSOp.LB
      case 0x23 => op = MIPSOp.LW
      case 0x28 => op = MIPSOp.SB
      case 0x2b => op = MIPSOp.SW
      // Every opcode not listed here, including opcode 1 and any coprocessor opcodes, is rejected
      // the same way.
      case _ => println("unknown op code"+op5)
        throw new Error("illegal instruction: code="+code)
    }
  }

  /**
   * Helpers delegating common actions to the environment.
   */

  private final def SET_GPR( dest:Int, value:Int) {env.regs.setGpr(dest, value)}
  /**
   * These helpers route every register, HI/LO, memory and syscall access through env, so the
   * instruction object itself holds only decoded fields and the stage-to-stage values.
   */
  private final def GPR( n:Int ):Int = env.regs.gpr(n)
  private final def ADD_NEXTPC( addr:Int) {env.regs.addNextpc(addr)}
  private final def SET_NEXTPC( addr:Int) {env.regs.setNextpc(addr)}
  private final def NEXTPC = env.regs.nextpc
  // HI and LO register access
  private final def SET_HILO( value:Long) {env.regs.setHiLo(value)}
  /**
   * HI and LO are also exposed as one Long so that MULT and MULTU can store a 64-bit product in a
   * single call.
   */
  private final def GET_HILO:Long = env.regs.getHiLo
  private final def GET_HI:Int = env.regs.getHi
  private final def SET_HI(hi:Int) {env.regs.setHi(hi)}
  private final def GET_LO:Int = env.regs.getLo
  private final def SET_LO(lo:Int) {env.regs.setLo(lo)}
  /**
   * Passes this instruction to the syscall layer; the callers act only on whether the returned Int
   * is nonzero.
   */
  private final def _SYSCALL:Int = env.sys.syscall(this)
  private final def READ_WORD(addr:Int):Int = env.mem.readWord(addr)
  private final def WRITE_WORD(addr:Int, value:Int) {env.mem.writeWord(addr, value)}
  private final def READ_BYTE(addr:Int):Byte = env.mem.readByte(addr)
  private final def WRITE_BYTE(addr:Int,value:Byte) {env.mem.writeByte(addr, value)}

  // Functional behavior, single-step execution.
  private def eMFHI { SET_GPR(rd, GET_HI) }
  private def eMFLO { SET_GPR(rd, GET_LO) }
  /**
   * Int / and % truncate toward zero, so -7 by 2 gives LO = -3 and HI = -1. A zero divisor throws
   * ArithmeticException before either register is written.
   */
  private def eDIV {
    SET_LO(GPR(rs) / GPR(rt))
    SET_HI(GPR(rs) % GPR(rt))
  }
  /**
   * Bits are read as unsigned, so -1 divided by 2 gives LO = 0x7FFFFFFF and HI = 1. A zero divisor
   * throws ArithmeticException.
   */
  private def eDIVU {
    SET_LO(Integer.divideUnsigned(GPR(rs), GPR(rt)))
    SET_HI(Integer.remainderUnsigned(GPR(rs), GPR(rt)))
  }
  /**
   * Both operands are widened before the multiply so the full product survives: -2 times 3 gives
   * -6, which fills HI with 0xFFFFFFFF.
   */
  private def eMULT { SET_HILO(GPR(rs).toLong * GPR(rt).toLong) }
  /**
   * Masking to Long treats both operands as unsigned: 0xFFFFFFFF times 2 is 0x1FFFFFFFE, leaving
   * HI = 1 and LO = 0xFFFFFFFE.
   */
  private def eMULTU { SET_HILO((0xffffffffL & GPR(rs)) * (0xffffffffL & GPR(rt))) }
  /**
   * Int addition wraps silently, so ADD and ADDU, like ADDI and ADDIU below, compute identical
   * results.
   */
  private def eADD { SET_GPR(rd, GPR(rs) + GPR(rt)) }
  private def eADDU { SET_GPR(rd, GPR(rs) + GPR(rt)) }
  private def eADDI { SET_GPR(rt, GPR(rs) + signExtImm) }
  private def eADDIU { SET_GPR(rt, GPR(rs) + signExtImm) }
  private def eSUB { SET_GPR(rd, GPR(rs) - GPR(rt)) }
  private def eSUBU { SET_GPR(rd, GPR(rs) - GPR(rt)) }
  private def eAND { SET_GPR(rd, GPR(rs) & GPR(rt)) }
  private def eANDI { SET_GPR(rt, GPR(rs) & zeroExtImm) }
  private def eOR { SET_GPR(rd, GPR(rs) | GPR(rt)) }
  private def eORI { SET_GPR(rt, GPR(rs) | zeroExtImm) }
  private def eXOR { SET_GPR(rd, GPR(rs) ^ GPR(rt)) }
  private def eXORI { SET_GPR(rt, GPR(rs) ^ zeroExtImm) }
  private def eNOR { SET_GPR(rd, ~(GPR(rs) | GPR(rt))) }
  /**
   * SRL shifts in zeros and SRA copies the sign bit: 0x80000000 shifted by 4 gives 0x08000000 and
   * 0xF8000000 respectively.
   */
  private def eSLL { SET_GPR(rd, GPR(rt) << shamt) }
  private def eSRL { SET_GPR(rd, GPR(rt) >>> shamt) }
  private def eSRA { SET_GPR(rd, GPR(rt) >> shamt) }
  /**
   * Only the low 5 bits of rs are used, so a register value of 33 shifts by 1.
   */
  private def eSLLV { SET_GPR(rd, GPR(rt) << (GPR(rs) & 0x1f)) }
  private def eSRLV { SET_GPR(rd, GPR(rt) >>> (GPR(rs) & 0x1f)) }
  private def eSRAV { SET_GPR(rd, GPR(rt) >> (GPR(rs) & 0x1f)) }
  /**
   * A branch that is not taken leaves the next pc as the caller set it, so execution falls
   * through.
   */
  private def eBEQ { if (GPR(rs) == GPR(rt)) SET_NEXTPC(branchAddr) }
  private def eBNE { if (GPR(rs) != GPR(rt)) SET_NEXTPC(branchAddr) }
  private def eSLT { SET_GPR(rd, if (GPR(rs) < GPR(rt)) 1 else 0) }
  private def eSLTI { SET_GPR(rt, if (GPR(rs) < signExtImm) 1 else 0) }
  /**
   * Masking both sides to Long compares them as unsigned: -1 against 1 compares 0xFFFFFFFF with 1
   * and yields 0.
   */
  private def eSLTU { SET_GPR(rd, if ((0xffffffffL & GPR(rs)) < (0xffffffffL & GPR(rt))) 1 else 0) }
  /**
   * The immediate is sign-extended first and then compared unsigned, so a field of 0xFFFF becomes
   * 0xFFFFFFFF and nearly every rs value yields 1.
   */
  private def eSLTIU { SET_GPR(rt, if ((0xffffffffL & GPR(rs)) < (0xffffffffL & signExtImm)) 1 else 0) }
  /**
   * A field of 0x1234 gives 0x12340000; the low half is always zero.
   */
  private def eLUI { SET_GPR(rt, (zeroExtImm << 16) & ~0xffff) }
  /**
   * The effective address is the base register plus the signed offset, the same sum getAddress
   * reports.
   */
  private def eLW { SET_GPR(rt, READ_WORD(GPR(rs) + signExtImm)) }
  /**
   * Byte.toInt sign-extends, so a loaded byte 0x80 becomes -128 in rt.
   */
  private def eLB { SET_GPR(rt, READ_BYTE(GPR(rs) + signExtImm).toInt) }
  private def eSW { WRITE_WORD(GPR(rs) + signExtImm, GPR(rt)) }
  /**
   * Only the low 8 bits of rt reach memory.
   */
  private def eSB { WRITE_BYTE(GPR(rs) + signExtImm, (GPR(rt) & 0xff).toByte) }
  private def eJ { SET_NEXTPC(jumpAddr) }
  /**
   * The link is read from the next pc before SET_NEXTPC replaces it; reversing these two lines
   * would store the jump target in $31.
   */
  private def eJAL {
    SET_GPR(31, NEXTPC)
    SET_NEXTPC(jumpAddr)
  }
  private def eJR { SET_NEXTPC(GPR(rs)) }
  /**
   * Same order as eJAL: rd receives the current next pc before the jump overwrites it.
   */
  private def eJALR {
    SET_GPR(rd, NEXTPC)
    SET_NEXTPC(GPR(rs))
  }
  /**
   * In single-step mode the stop redirection happens immediately.
   */
  private def eSYSCALL { if (_SYSCALL != 0) SET_NEXTPC(STOP_HANDLER) }

  // Functional behavior, first stage of two-stage execution.
  private def e0MFHI { SET_GPR(rd, GET_HI) }
  /**
   * For the arithmetic, logical, shift, compare, HI/LO and store operations, this first stage does
   * all the work, so their second-stage methods are empty.
   */
  private def e0MFLO { SET_GPR(rd, GET_LO) }
  private def e0DIV {
    SET_LO(GPR(rs) / GPR(rt))
    SET_HI(GPR(rs) % GPR(rt))
  }
  private def e0DIVU {
    SET_LO(Integer.divideUnsigned(GPR(rs), GPR(rt)))
    SET_HI(Integer.remainderUnsigned(GPR(rs), GPR(rt)))
  }
  private def e0MULT { SET_HILO(GPR(rs).toLong * GPR(rt).toLong) }
  private def e0MULTU { SET_HILO((0xffffffffL & GPR(rs)) * (0xffffffffL & GPR(rt))) }
  private def e0ADD { SET_GPR(rd, GPR(rs) + GPR(rt)) }
  private def e0ADDU { SET_GPR(rd, GPR(rs) + GPR(rt)) }
  private def e0ADDI { SET_GPR(rt, GPR(rs) + signExtImm) }
  private def e0ADDIU { SET_GPR(rt, GPR(rs) + signExtImm) }
  private def e0AND { SET_GPR(rd, GPR(rs) & GPR(rt)) }
  private def e0ANDI { SET_GPR(rt, GPR(rs) & zeroExtImm) }
  private def e0OR { SET_GPR(rd, GPR(rs) | GPR(rt)) }
  private def e0ORI { SET_GPR(rt, GPR(rs) | zeroExtImm) }
  private def e0XOR { SET_GPR(rd, GPR(rs) ^ GPR(rt)) }
  private def e0XORI { SET_GPR(rt, GPR(rs) ^ zeroExtImm) }
  private def e0NOR { SET_GPR(rd, ~(GPR(rs) | GPR(rt))) }
  private def e0SUB { SET_GPR(rd, GPR(rs) - GPR(rt)) }
  private def e0SUBU { SET_GPR(rd, GPR(rs) - GPR(rt)) }
  private def e0SLL { SET_GPR(rd, GPR(rt) << shamt) }
  private def e0SRL { SET_GPR(rd, GPR(rt) >>> shamt) }
  private def e0SRA { SET_GPR(rd, GPR(rt) >> shamt) }
  private def e0SLLV { SET_GPR(rd, GPR(rt) << (GPR(rs) & 0x1f)) }
  private def e0SRLV { SET_GPR(rd, GPR(rt) >>> (GPR(rs) & 0x1f)) }
  private def e0SRAV { SET_GPR(rd, GPR(rt) >> (GPR(rs) & 0x1f)) }
  /**
   * Only the outcome is recorded here; the next pc changes in e1BEQ, using the registers as they
   * were at this stage.
   */
  private def e0BEQ { condition = GPR(rs) == GPR(rt) }
  private def e0BNE { condition = GPR(rs) != GPR(rt) }
  private def e0SLT { SET_GPR(rd, if (GPR(rs) < GPR(rt)) 1 else 0) }
  private def e0SLTI { SET_GPR(rt, if (GPR(rs) < signExtImm) 1 else 0) }
  private def e0SLTU { SET_GPR(rd, if ((0xffffffffL & GPR(rs)) < (0xffffffffL & GPR(rt))) 1 else 0) }
  private def e0SLTIU { SET_GPR(rt, if ((0xffffffffL & GPR(rs)) < (0xffffffffL & signExtImm)) 1 else 0) }
  private def e0LUI { SET_GPR(rt, (zeroExtImm << 16) & ~0xffff) }
  /**
   * Memory is read now, but rt is written only in e1LW, so rt keeps its old value between the two
   * stages.
   */
  private def e0LW { loadedValue = READ_WORD(GPR(rs) + signExtImm) }
  private def e0LB { loadedValue = READ_BYTE(GPR(rs) + signExtImm).toInt }
  private def e0SW { WRITE_WORD(GPR(rs) + signExtImm, GPR(rt)) }
  private def e0SB { WRITE_BYTE(GPR(rs) + signExtImm, (GPR(rt) & 0xff).toByte) }
  private def e0J {}
  /**
   * In this mode the link value is NEXTPC + 4, and the jump itself waits for e1JAL.
   */
  private def e0JAL { SET_GPR(31, NEXTPC + 4) }
  /**
   * The target is captured now, so a change to rs between the stages does not move the jump.
   */
  private def e0JR { temp = GPR(rs) }
  private def e0JALR {
    SET_GPR(rd, NEXTPC + 4)
    temp = GPR(rs)
  }
  /**
   * The syscall and any stop redirection both happen in this stage, which is why e1SYSCALL is
   * empty.
   */
  private def e0SYSCALL { if (_SYSCALL != 0) SET_NEXTPC(STOP_HANDLER) }

  // Functional behavior, second stage of two-stage execution.
  private def e1MFHI {}
  /**
   * Empty because dispatch0 already committed every effect of this operation.
   */
  private def e1MFLO {}
  private def e1DIV {}
  private def e1DIVU {}
  private def e1MULT {}
  private def e1MULTU {}
  private def e1ADD {}
  private def e1ADDI {}
  private def e1ADDIU {}
  private def e1ADDU {}
  private def e1AND {}
  private def e1ANDI {}
  private def e1OR {}
  private def e1ORI {}
  private def e1XOR {}
  private def e1XORI {}
  private def e1NOR {}
  private def e1SUB {}
  private def e1SUBU {}
  private def e1SLL {}
  private def e1SRL {}
  private def e1SRA {}
  private def e1SLLV {}
  private def e1SRLV {}
  private def e1SRAV {}
  /**
   * Uses the condition computed in e0BEQ and does not reread the registers.
   */
  private def e1BEQ { if (condition) SET_NEXTPC(branchAddr) }
  private def e1BNE { if (condition) SET_NEXTPC(branchAddr) }
  private def e1SLT {}
  private def e1SLTI {}
  private def e1SLTU {}
  private def e1SLTIU {}
  private def e1LUI {}
  /**
   * Completes the load started in e0LW by writing the saved value to rt.
   */
  private def e1LW { SET_GPR(rt, loadedValue) }
  private def e1LB { SET_GPR(rt, loadedValue) }
  private def e1SW {}
  private def e1SB {}
  /**
   * The jump target was fixed at decode time, so nothing from the first stage is needed.
   */
  private def e1J { SET_NEXTPC(jumpAddr) }
  private def e1JAL { SET_NEXTPC(jumpAddr) }
  private def e1JR { SET_NEXTPC(temp) }
  private def e1JALR { SET_NEXTPC(temp) }
  private def e1SYSCALL {}

  /**
   * Dispatch methods.
   */
  override def dispatch() {
    // inc() counts executions of this instruction
    op.inc

    // The executed count is incremented before the operation runs, so an instruction that throws,
    // for example on a zero divisor, is still counted. Each op matches exactly one branch, and any
    // op not listed throws Error.
    if ( op == MIPSOp.MFHI ) { eMFHI
    } else if ( op == MIPSOp.MFLO ) { eMFLO
    } else if ( op == MIPSOp.DIV ) { eDIV
    } else if ( op == MIPSOp.DIVU ) { eDIVU
    } else if ( op == MIPSOp.MULT ) { eMULT
    } else if ( op == MIPSOp.MULTU ) { eMULTU
    } else if ( op == MIPSOp.ADD ) { eADD
    } else if ( op == MIPSOp.ADDI ) { eADDI
    } else if ( op == MIPSOp.ADDU ) { eADDU
    } else if ( op == MIPSOp.ADDIU ) { eADDIU
    } else if ( op == MIPSOp.AND ) { eAND
    } else if ( op == MIPSOp.ANDI ) { eANDI
    } else if ( op == MIPSOp.OR ) { eOR
    } else if ( op == MIPSOp.ORI ) { eORI
    } else if ( op == MIPSOp.XOR ) { eXOR
    } else if ( op == MIPSOp.XORI ) { eXORI
    } else if ( op == MIPSOp.NOR ) { eNOR
    } else if ( op == MIPSOp.SUB ) { eSUB
    } else if ( op == MIPSOp.SUBU ) { eSUBU
    } else if ( op == MIPSOp.SLL ) { eSLL
    } else if ( op == MIPSOp.SRL ) { eSRL
    } else if ( op == MIPSOp.SRA ) { eSRA
    } else if ( op == MIPSOp.SLLV ) { eSLLV
    } else if ( op == MIPSOp.SRLV ) { eSRLV
    } else if ( op == MIPSOp.SRAV ) { eSRAV
    } else if ( op == MIPSOp.BEQ ) { eBEQ
    } else if ( op == MIPSOp.BNE ) { eBNE
    } else if ( op == MIPSOp.SLT ) { eSLT
    } else if ( op == MIPSOp.SLTI ) { eSLTI
    } else if ( op == MIPSOp.SLTU ) { eSLTU
    } else if ( op == MIPSOp.SLTIU ) { eSLTIU
    } else if ( op == MIPSOp.LUI ) { eLUI
    } else if ( op == MIPSOp.LW ) { eLW
    } else if ( op == MIPSOp.SW ) { eSW
    } else if ( op == MIPSOp.LB ) { eLB
    } else if ( op == MIPSOp.SB ) { eSB
    } else if ( op == MIPSOp.J ) { eJ
    } else if ( op == MIPSOp.JAL ) { eJAL
    } else if ( op == MIPSOp.JR ) { eJR
    } else if ( op == MIPSOp.JALR ) { eJALR
    } else if ( op == MIPSOp.SYSCALL ) { eSYSCALL
    } else { throw new Error("illegal instruction: "+op) }
  }

  /**
   * Counting happens here and not in dispatch1, so a two-stage execution is counted once.
   */
  override def dispatch0() {
    // inc() counts executions of this instruction
    op.inc

    if ( op == MIPSOp.MFHI ) { e0MFHI
    } else if ( op == MIPSOp.MFLO ) { e0MFLO
    } else if ( op == MIPSOp.DIV ) { e0DIV
    } else if ( op == MIPSOp.DIVU ) { e0DIVU
    } else if ( op == MIPSOp.MULT ) { e0MULT
    } else if ( op == MIPSOp.MULTU ) { e0MULTU
    } else if ( op == MIPSOp.ADD ) { e0ADD
    } else if ( op == MIPSOp.ADDI ) { e0ADDI
    } else if ( op == MIPSOp.ADDU ) { e0ADDU
    } else if ( op == MIPSOp.ADDIU ) { e0ADDIU
    } else if ( op == MIPSOp.AND ) { e0AND
    } else if ( op == MIPSOp.ANDI ) { e0ANDI
    } else if ( op == MIPSOp.OR ) { e0OR
    } else if ( op == MIPSOp.ORI ) { e0ORI
    } else if ( op == MIPSOp.XOR ) { e0XOR
    } else if ( op == MIPSOp.XORI ) { e0XORI
    } else if ( op == MIPSOp.NOR ) { e0NOR
    } else if ( op == MIPSOp.SUB ) { e0SUB
    } else if ( op == MIPSOp.SUBU ) { e0SUBU
    } else if ( op == MIPSOp.SLL ) { e0SLL
    } else if ( op == MIPSOp.SRL ) { e0SRL
    } else if ( op == MIPSOp.SRA ) { e0SRA
    } else if ( op == MIPSOp.SLLV ) { e0SLLV
    } else if ( op == MIPSOp.SRLV ) { e0SRLV
    } else if ( op == MIPSOp.SRAV ) { e0SRAV
    } else if ( op == MIPSOp.BEQ ) { e0BEQ
    } else if ( op == MIPSOp.BNE ) { e0BNE
    } else if ( op == MIPSOp.SLT ) { e0SLT
    } else if ( op == MIPSOp.SLTI ) { e0SLTI
    } else if ( op == MIPSOp.SLTU ) { e0SLTU
    } else if ( op == MIPSOp.SLTIU ) { e0SLTIU
    } else if ( op == MIPSOp.LUI ) { e0LUI
    } else if ( op == MIPSOp.LW ) { e0LW
    } else if ( op == MIPSOp.SW ) { e0SW
    } else if ( op == MIPSOp.LB ) { e0LB
    } else if ( op == MIPSOp.SB ) { e0SB
    } else if ( op == MIPSOp.J ) { e0J
    } else if ( op == MIPSOp.JAL ) { e0JAL
    } else if ( op == MIPSOp.JR ) { e0JR
    } else if ( op == MIPSOp.JALR ) { e0JALR
    } else if ( op == MIPSOp.SYSCALL ) { e0SYSCALL
    } else { throw new Error("illegal instruction: "+op) }
  }

  /**
   * Must follow dispatch0 for the same decode because the branch, load and jump-register cases
   * read condition, loadedValue and temp written there.
   */
  override def dispatch1() {

    if ( op == MIPSOp.MFHI ) { e1MFHI
    } else if ( op == MIPSOp.MFLO ) { e1MFLO
    } else if ( op == MIPSOp.DIV ) { e1DIV
    } else if ( op == MIPSOp.DIVU ) { e1DIVU
    } else if ( op == MIPSOp.MULT ) { e1MULT
    } else if ( op == MIPSOp.MULTU ) { e1MULTU
    } else if ( op == MIPSOp.ADD ) { e1ADD
    } else if ( op == MIPSOp.ADDI ) { e1ADDI
    } else if ( op == MIPSOp.ADDU ) { e1ADDU
    } else if ( op == MIPSOp.ADDIU ) { e1ADDIU
    } else if ( op == MIPSOp.AND ) { e1AND
    } else if ( op == MIPSOp.ANDI ) { e1ANDI
    } else if ( op == MIPSOp.OR ) { e1OR
    } else if ( op == MIPSOp.ORI ) { e1ORI
    } else if ( op == MIPSOp.XOR ) { e1XOR
    } else if ( op == MIPSOp.XORI ) { e1XORI
    } else if ( op == MIPSOp.NOR ) { e1NOR
    } else if ( op == MIPSOp.SUB ) { e1SUB
    } else if ( op == MIPSOp.SUBU ) { e1SUBU
    } else if ( op == MIPSOp.SLL ) { e1SLL
    } else if ( op == MIPSOp.SRL ) { e1SRL
    } else if ( op == MIPSOp.SRA ) { e1SRA
    } else if ( op == MIPSOp.SLLV ) { e1SLLV
    } else if ( op == MIPSOp.SRLV ) { e1SRLV
    } else if ( op == MIPSOp.SRAV ) { e1SRAV
    } else if ( op == MIPSOp.BEQ ) { e1BEQ
    } else if ( op == MIPSOp.BNE ) { e1BNE
    } else if ( op == MIPSOp.SLT ) { e1SLT
    } else if ( op == MIPSOp.SLTI ) { e1SLTI
    } else if ( op == MIPSOp.SLTU ) { e1SLTU
    } else if ( op == MIPSOp.SLTIU ) { e1SLTIU
    } else if ( op == MIPSOp.LUI ) { e1LUI
    } else if ( op == MIPSOp.LW ) { e1LW
    } else if ( op == MIPSOp.SW ) { e1SW
    } else if ( op == MIPSOp.LB ) { e1LB
    } else if ( op == MIPSOp.SB ) { e1SB
    } else if ( op == MIPSOp.J ) { e1J
    } else if ( op == MIPSOp.JAL ) { e1JAL
    } else if ( op == MIPSOp.JR ) { e1JR
    } else if ( op == MIPSOp.JALR ) { e1JALR
    } else if ( op == MIPSOp.SYSCALL ) { e1SYSCALL
    } else { throw new Error("illegal instruction: "+op) }
  }

  /* Debugging methods */

  private final val regNameVec1 = Array("$0","$1","$2","$3","$4","$5","$6","$7","$8","$9",
    "$10","$11","$12","$13","$14","$15","$16","$17","$18","$19","$20","$21","$22","$23","$24",
    "$25","$26","$27","$28","$29","$30","$31")

  /**
   * print names registers with these conventional ABI names; indices 0..31 cover every value a
   * 5-bit field can hold.
   */
  private final val regNameVec2 = Array("$zero","$at","$v0","$v1","$a0","$a1","$a2","$a3",
    "$t0","$t1","$t2","$t3","$t4","$t5","$t6","$t7","$s0","$s1","$s2","$s3","$s4","$s5","$s6",
    "$s7","$t8","$t9","$k0","$k1","$gp","$sp","$fp","$ra")

  /**
   * The decoded register fields are masked to 5 bits, so any index they supply is in range for the
   * 32-entry array.
   */
  private final def toRegName(n:Int) = regNameVec2(n)

  /**
   * Each format character is expanded from the decoded fields, and any other character is copied
   * as is. For a format "t,s,o" with rt 8, rs 29 and offset -4, the operands print as "$t0, $sp,
   * -4".
   */
  override def print:String={
    val buf = new StringBuffer
    // Returns before the format is read, so an invalid instruction prints only this marker.
    if (op == MIPSOp.NA)
      return "<invalid inst>"
    // The name is left-aligned and padded to 8 characters so the operands line up in traces.
    buf append String.format("%-8s", op.getOpname)
    val fmt = op.getPrintFormat
    fmt foreach (
      _ match {
        case ','  => buf append ", "
        case 'd'  => buf append toRegName(rd)
        case 's'  => buf append toRegName(rs)
        case 't'  => buf append toRegName(rt)
        // 'i' shows the zero-extended immediate in hex, while 'o' shows the sign-extended one in
        // decimal.
        case 'i'  => buf append "0x%x".format(zeroExtImm)
        case 'a'  => buf append "%d".format(shamt)
        case 'o'  => buf append "%d".format(signExtImm)
        case 'J'  => buf append "0x%x".format(jumpAddr)
        case c    => buf append "%c".format(c)
      }
    )
    buf.toString
  }

  /**
   * These are the only four operations here that touch memory, and for them getAddress gives the
   * effective address.
   */
  override def isLoadOrStore:Boolean=
    op==MIPSOp.LW || op==MIPSOp.LB || op==MIPSOp.SW || op==MIPSOp.SB

  /**
   * SYSCALL is included because it can set the next pc to STOP_HANDLER.
   */
  override def isJumpOrBranch:Boolean=
    op==MIPSOp.J || op==MIPSOp.JAL || op==MIPSOp.BEQ || op==MIPSOp.BNE ||
    op==MIPSOp.JR || op==MIPSOp.JALR || op==MIPSOp.SYSCALL

  // Used for Load/Store instructions only.
  override def getAddress = {GPR(rs)+signExtImm}
}
