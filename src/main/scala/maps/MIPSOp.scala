/*
 * Holds one shared Op object per supported MIPS-I operation, plus an NA entry named "???", and
 * reports statistics from their counters. Each Op is built from a name, a format string and a
 * number that the totals use as its cycle weight. The counts are only read here, so code that
 * bumps them must use these same instances. printCount sums plain and cycle-weighted counts over
 * operations and prints one row per op with its share of each total.
 */
package maps

//----------------------------------------------------------------------
// MIPSOp: MIPS-I operations
//----------------------------------------------------------------------

object MIPSOp {
  val ADD   = new Op("add",   "d,s,t", 4)
  val ADDI  = new Op("addi",  "t,s,i", 4)
  val ADDU  = new Op("addu",  "d,s,t", 4)
  val ADDIU = new Op("addiu", "t,s,i", 4)
  val SUB   = new Op("sub",   "d,s,t", 4)
  val SUBU  = new Op("subu",  "d,s,t", 4)
  val MULT  = new Op("mult",  "s,t",   4)
  val MULTU = new Op("multu", "s,t",   4)
  val DIV   = new Op("div",   "s,t",   4)
  val DIVU  = new Op("divu",  "s,t",   4)
  val AND   = new Op("and",   "d,s,t", 4)
  val ANDI  = new Op("andi",  "t,s,i", 4)
  val OR    = new Op("or",    "d,s,t", 4)
  val ORI   = new Op("ori",   "t,s,i", 4)
  val XOR   = new Op("xor",   "d,s,t", 4)
  val XORI  = new Op("xori",  "t,s,i", 4)
  val NOR   = new Op("nor",   "d,s,t", 4)
  val SLL   = new Op("sll",   "d,t,a", 4)
  val SRL   = new Op("srl",   "d,t,a", 4)
  val SRA   = new Op("sra",   "d,t,a", 4)
  val SLLV  = new Op("sllv",  "d,t,s", 4)
  val SRLV  = new Op("srlv",  "d,t,s", 4)
  val SRAV  = new Op("srav",  "d,t,s", 4)
  val BEQ   = new Op("beq",   "s,t,o", 2)
  val BNE   = new Op("bne",   "s,t,o", 2)

  val SLT   = new Op("slt",   "d,s,t", 4)
  val SLTI  = new Op("slti",  "t,s,i", 4)
  val SLTU  = new Op("sltu",  "d,s,t", 4)
  val SLTIU = new Op("sltiu", "t,s,i", 4)
  val LUI   = new Op("lui",   "t,i",   4)
  val LW    = new Op("lw",    "t,o(s)",5)
  val LB    = new Op("lb",    "t,o(s)",5)
  val SW    = new Op("sw",    "t,o(s)",4)
  val SB    = new Op("sb",    "t,o(s)",4)
  val MFHI  = new Op("mfhi",  "d",     4)
  val MFLO  = new Op("mflo",  "d",     4)
  val J     = new Op("j",     "J",     2)
  val JAL   = new Op("jal",   "J",     4)
  val JR    = new Op("jr",    "s",     4)
  val JALR  = new Op("jalr",  "r,s",   4)
  val SYSCALL = new Op("syscall", "", 4)
  val NA    = new Op("???",   "xxx",   0)

  /**
   * Only ops in this list enter the totals and the printed table, and the list order sets each
   * row's printed index, so a newly added Op must be listed here too.
   */
  val operations = List(
    ADD,
    ADDI,
    ADDU,
    ADDIU,
    SUB,
    SUBU,
    MULT,
    MULTU,
    DIV,
    DIVU,
    AND,
    ANDI,
    OR,
    ORI,
    XOR,
    XORI,
    NOR,
    SLL,
    SRL,
    SRA,
    SLLV,
    SRLV,
    SRAV,
    BEQ,
    BNE,
    SLT,
    SLTI,
    SLTU,
    SLTIU,
    LUI,
    LW,
    LB,
    SW,
    SB,
    MFHI,
    MFLO,
    J,
    JAL,
    JR,
    JALR,
    SYSCALL,
    NA
  )
  /**
   * Adds up every listed op's count in a Long, so the sum of many Int-sized counts cannot wrap.
   */
  def getTotalCount: Long = {
    var sum: Long = 0
    for (op <- operations) {
      sum += op.count
    }
    sum
  }

  /**
   * Weights each count by its cycle field: 10 lw at 5 plus 3 beq at 2 gives 50 + 6 = 56.
   */
  def getTotalCycleCount: Long = {
    var sum: Long = 0
    for (op <- operations) {
      sum += op.count * op.cycle
    }
    sum
  }

  /**
   * Totals are computed once before the loop and reused as the denominators for every row; with
   * zero counts the percentages print as NaN.
   */
  def printCount(): Unit = {
    println("*** Operation counts ***")
    val sum = getTotalCount
    val totalCycleCount = getTotalCycleCount
    var i = 0
    print("         inst.            count")
    println("                  cycle count")
    for (op <- operations) {
      // Row columns: index, name, count, count share, cycle count, cycle share; e.g. 25 of 200
      // shows 12.5%.
      val s = "%3d: %8s: %12d (%5.1f%%) %15d (%5.1f%%)".
        format(i, op.name, op.count, 100.0 * op.count / sum,
          op.getCycleCount, 100.0 * op.getCycleCount / totalCycleCount)
      println(s)
      i += 1
    }
    print("------------------------------------")
    println("--------------------------")
    print("        Total: %12d (100.0%%)".format(sum))
    println(" %15d (100.0%%)".format(totalCycleCount))
  }
}
