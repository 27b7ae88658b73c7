/*
 * Holds a register machine's state: an array of general purpose registers, a PC and a next PC,
 * with register names left to subclasses. updatePc copies nextPc into pc, then moves nextPc ahead
 * by pcStep, so a jump set through setNextpc takes effect on the following update.
 */
package maps

abstract class Regs(nRegs:Int, initPc:Int) {
  type WordT = Int
  type AddressT = Int

  val NUMBER_OF_REGS = nRegs
  var initialPc: AddressT = initPc
  var pc: AddressT = initialPc
  var pcStep: AddressT = 4
  /**
   * With initPc 0 and the default step of 4, nextPc starts at 4.
   */
  var nextPc: AddressT = initialPc + pcStep
  val gprArray:Array[WordT] = new Array[WordT](NUMBER_OF_REGS) // general purpose registers.

  val gprName: Array[String]
  
  //
  // methods
  //
  def setPc(n:AddressT)
  {
    pc = n
  }
  
  def setPcStep(n:AddressT)
  {
      pcStep = n
  }
    
  def setInitialPc(n: AddressT)
  {
    initialPc = n
  }
    
  def gpr(n: WordT): WordT = {
    gprArray(n)
  }

  def setGpr(n: Int, v: WordT) {
    gprArray(n) = v
  }
  
  def updatePc() { 
    pc = nextPc
    nextPc += pcStep
  }
  
  def nextpc(): AddressT = nextPc
  def setNextpc(addr: AddressT) {nextPc = addr}
  def addNextpc(addr:AddressT) {nextPc += addr}
    
  // index of the register with the given name, or -1 if there is none
  def nameToNumber(name:String):Int =
  {
    var i = 0
    gprName foreach {
      n => if(name.equals(n)) return i else i+= 1
    }
    return -1
  }
}
