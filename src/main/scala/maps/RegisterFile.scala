package maps

//
// Access to Register File, PC, HI, LO ....
//

trait RegisterFile {

  def init(numberOfGPRs: Int): Unit

  def gpr(n : Int): Int           // returns the content of n-th general purpose register.
  def gprName(n : Int): String           // returns the name of n-th general purpose register.
  def nameToNumber(name: String): Int
  def setGpr(n:Int, v: Int): Unit // assigns v to the n-th general purpose register.

  def getGprs(): Array[Int]

  def setInitialPc(initpc: Int): Unit
  def setPcStep(n : Int): Unit // sets n to PC Step.
  def pc(): Int     // returns the current PC.
  def setPc(newpc: Int): Unit // assigns newpc to PC.

  def nextpc(): Int
  def setNextpc(v : Int): Unit
  def addNextpc(v : Int): Unit

  /**
   * Moves PC to the stored next PC, so a target set with setNextpc or addNextpc takes effect here.
   */
  def updatePc(): Unit           // increments PC by the PC step.

  /**
   * HI and LO are held as one Long, HI in the upper half and LO in the lower half.
   */
  def setHiLo(v: Long): Unit
  def getHiLo(): Long

  def setHi(v: Int): Unit       //  set the upper half of Long HiLo.
  def setLo(v: Int): Unit       //  set the lower half of Long Hi Lo.

  def getHi(): Int     // get the upper half of Long HiLo
  def getLo(): Int     // get the lower half of Long HiLo
}
