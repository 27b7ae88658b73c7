/*
 * Declares the simulator's operations: reset, register and memory dumps, breakpoints and run
 * controls that return an Int. Test1 calls init and initMemory before simMain.
 */
package maps

abstract class Sim
{
  def init(): Unit
  def reset(): Unit
 
//
// memory
//
  def getMemory(): Mem
 
  //
  // register dump
  //
  def printRegister(num:Int): Unit
  def printRegister(name:String): Unit 
  def regDump(): Unit
    
    //
    // memory dump
    //
    def printMemory(addr:Int): Unit
    def printMemory(addr:String): Unit
    def memDump(address:Int): Unit
    
    //
    // Breakpoint
    //
    def setBreakpoint(addr:Int): Boolean
    def deleteBreakpoint(addr:Int): Boolean
    def listBreakpoints(): Int
    
    //
    // go!
    //
    def cont(): Int
    def steps(nStep: Int): Int
    def simMain(startAddress: Int): Int
    def simMain0(startAddress: Int, nStep: Int): Int
    // This variant also takes a current and a previous instruction, both typed for MIPS registers.
    def simMain1(startAddress: Int, nStep: Int, ins0:Ins[MIPSRegs], prevIns0: Ins[MIPSRegs]): Int
    
    //
    // initialize a memory
    //
    def initMemory(): Unit
}
