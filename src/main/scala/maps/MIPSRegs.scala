/*
 * Extends the generic register file with the 32 conventional MIPS register names and the Hi/Lo
 * pair that holds 64-bit results.
 */
package maps

//----------------------------------------------------------------------
// MIPSRegs: MIPS registers
//----------------------------------------------------------------------

class MIPSRegs(initPc: Int) extends Regs(32, initPc) {
  var Hi = 0
  var Lo = 0

  /**
   * Index i is the name of register i, with zero at 0 and ra at 31.
   */
  override val gprName = Array("zero", "at", "v0", "v1", "a0", "a1",
    "a2", "a3", "t0", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "s0",
    "s1", "s2", "s3", "s4", "s5", "s6", "s7", "t8", "t9", "k0", "k1",
    "gp", "sp", "fp", "ra")

  def setHi(hi: Int) = Hi = hi
  def setLo(lo: Int) = Lo = lo
  def getHi(): Int = Hi
  def getLo(): Int = Lo
  /**
   * Lo is masked to unsigned so its sign does not borrow from Hi: Hi=1, Lo=-1 gives 0x1FFFFFFFF.
   */
  def getHiLo(): Long = (Hi.asInstanceOf[Long] << 32) + (Lo & 0xffffffffL)
  def setHiLo(hilo: Long) = {
    // The arithmetic shift keeps the upper 32 bits, and the Int cast on the next line keeps the
    // lower 32.
    Hi = (hilo >> 32).asInstanceOf[Int]
    Lo = (hilo & 0xffffffff).asInstanceOf[Int]
  }
}
