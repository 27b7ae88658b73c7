package maps;

import util.control.Breaks._

/**
 * MIPS instruction-level simulator. Contains an environment 
 * (memory, registers, etc), read/execute/print instructions, print 
 * status.
 */
class MIPSSim extends Sim {
  
  /** maximum instruction execution times */
  private val EXECUTION_LIMITS = 2000
  
  /** termination address */
  private val STOP_HANDLER = 0xfffffffc
  
  /** the environment */
  private var env: Env[MIPSRegs] = null
  
  /** breakpoints */
  private var breakpointsSet: Set[Int] = Set.empty[Int]
  /**
   * -1 means no breakpoint was just hit. It holds the PC of the breakpoint that stopped the last
   * run, so resuming at that PC executes it once instead of stopping again.
   */
  private var lastBreakpoint: Int = -1
  
  
  /** are delayed branches enabled? */
  private var enableDelaySlot: Boolean = true
  def setEnableDelaySlot(flag: Boolean) 
  {
    enableDelaySlot = flag
  }
  def getEnableDelaySlot(): Boolean = 
  {
    enableDelaySlot
  }
  
  /** don't print load/store result */
  private var quietMode: Boolean = false
  def setQuietModeFlag(flag: Boolean)
  {
    quietMode = flag
  }
  def getQuietModeFlag(): Boolean =
  {
    quietMode
  }
  
  /** the instructions (for delayed branch) */
  private var ins0: Ins[MIPSRegs] = null
  private var ins1: Ins[MIPSRegs] = null
  
  /** 
   * the current instruction being executed (initially the instruction
   * in outside)
   */
  private var currentIns: Ins[MIPSRegs] = null
  
  /** 
   * initialize the simulator (the environment)
   */
  def init()
  {
    val numberOfGPRs = 32 
    val initialPC = 0
    val regs = new MIPSRegs(initialPC)  // FIXME: initialPC?
    val mem = new MemImpl()
    env = new MIPSEnv(regs, mem)
    reset()
    env.sys = new MIPSSyscall(env)
    ins0 = new MIPSIns(env) // the "default" instruction source
    ins1 = new MIPSIns(env)
    // A decoded NOP in ins0 means the very first prevIns.dispatch1() completes nothing.
    ins0.setCode(0); 	// NOP
    ins0.decode(0)
    currentIns = ins0
  }
  
  def reset() 
  {
    // With a step of 4 and an initial PC of 0, nextpc starts at 0 + 4 = 4.
    env.regs.setPcStep(4)
    env.regs.setInitialPc(0)
    env.regs.setNextpc(4)
  }
  
  def getMemory(): Mem =
  {
    // exposes the internal memory
    env.mem 
  }
  
  /** helper function for directly modifying memory. */
  def memWriteWord(addr: Int, value: Int) 
  {
    env.mem.writeWord(addr, value)
  }
  def memWriteByte(addr: Int, value: Byte)
  {
    env.mem.writeByte(addr, value)
  }
  
  /** print PC as specified registers */
  def printPC() 
  {
    // Widening to Long and masking shows the PC as unsigned, e.g. 0xfffffffc prints as 4294967292
    // rather than -4.
    val pc = 0x00000000FFFFFFFFL & env.regs.pc
    println(f"${"PC"}%-12s = 0x${pc}%08x (${pc})")
  }
  
  /** print HiLo */
  def printHiLo() 
  {
    val hilo: Long = env.regs.getHiLo()
    val hi: Int  = env.regs.getHi()
    val lo: Int  = env.regs.getLo()
  
    println(f"${"Hi"}%-12s = 0x${hi}%08x (${hi})")
    println(f"${"Lo"}%-12s = 0x${lo}%08x (${lo}) " +
  	  f"(HiLo: 0x${hilo}%016x (${hilo}))")
  }
  
  def printHi() 
  {
    val hilo: Long = env.regs.getHiLo()
    val hi: Int  = env.regs.getHi()
    println(f"${"Hi"}%-12s = 0x${hi}%08x (${hi}) " +
	    f"(HiLo: 0x${hilo}%016x (${hilo}))")
  }
  
  def printLo() 
  {
    val hilo: Long = env.regs.getHiLo()
    val lo: Int  = env.regs.getLo()
    println(f"${"Lo"}%-12s = 0x${lo}%08x (${lo}) " +
	    f"(HiLo: 0x${hilo}%016x (${hilo}))")
  }
  
  /** print a register (or pc) TODO: print all by "print $all" */
  def printRegister(num: Int) 
  {
    // print register = num
    println(f"${"$" + num + " ($" + env.regs.gprName(num) + ")"}%-12s = " + 
  	f"0x${env.regs.gpr(num)}%08x (${env.regs.gpr(num)})")
  }
  def printRegister(name: String) 
  {
    // print register by name
    if ((name == "$pc") || (name == "pc"))
      printPC()
    else if ((name == "hi") || (name == "Hi"))
      printHi()
    else if ((name == "lo") || (name == "Lo"))
      printLo()
    else if ((name == "hilo") || (name == "HiLo"))
      printHiLo()
    else if (name.charAt(0) == '$')
    {
      val name2 = name.substring(1)
      if (name2.nonEmpty && name2(0).isDigit)
      {
        // specified as a number?
	printRegister(name.substring(1).toInt)
      }
      else
      {
        // specified as a string name
        val num = env.regs.nameToNumber(name2)
        // nameToNumber returns -1 for an unknown name.
        if (num != -1) {
	  printRegister(env.regs.nameToNumber(name2))
        }
        else {
	  print("illegal register name: `" + name + "'")
        }
      }
    }
  }
  
  /** 
   * register dump
   */
  def regDump() 
  {
    printPC()
    printHiLo()
    
    println("                       General Purpose Registers")
    // i runs 0, 8, 16, 24; each row prints eight names followed by their eight values.
    for (i <- 0 to 31 by 8)   // Note: 32 is numberOfGPRs
    {
      	for (j <- 0 to 7) 
  	{
	  val n = i + j
	  print(" %-7s ".format(f"${env.regs.gprName(n)}(${n})"))
  	}
	print("\n")
	for (j <- 0 to 7) 
  	{
	  val n = i + j
	  print("%08x ".format(env.regs.gpr(n)))
  	}
	print("\n")
    }
  }
  
  /** print memory content */
  def printMemory(addr: Int) 
  {
    val dat = env.mem.readWord(addr)
    print("0x%08x (%d) = 0x%08x (%d)\n".format(addr,addr,dat,dat))
  }
  def hexStringToInt(hexString: String): Int = 
  {
    // Note: "Integer.parseInt("80000004",16)" results in exception ...
    var value = 0
    // The Int wraps instead of throwing, e.g. "80000004" gives 0x80000004 = -2147483644. A character
    // that is no hex digit throws NumberFormatException.
    for (c <- hexString) 
    {
      val n = Character.digit(c, 16)
      if (n < 0) throw new NumberFormatException("illegal hex digit: " + c)
      value = value * 16 + n
    }
    return value
  }
  def printMemory(addr: String) 
  {
    // print memory content by address
    if (addr.startsWith("0x")) // hexdecimal
    {
        val addr2 = hexStringToInt(addr.substring(2))
      	printMemory(addr2)
    }
    else 
    {
      	try {
	  printMemory(addr.toInt)
        } catch {
	  case e: Exception => println("illegal argument: " + addr)
    	}
    }
  }
  
  /** 
   * Print memory content (16 bytes at a time)
   * Warning: little-endian byte in word
   */
  def memDump(address: Int) 
  {
    var addr = address
    val startAddr = addr
    // The 16 bytes are printed as two groups of eight separated by "- ", followed by a character
    // column for the same bytes.
    print("0x%08x: ".format(addr))
    for (i <- 0 to 7) 
    {
	print("%02x ".format(env.mem.readByte(addr)))
	addr = addr + 1
    }
    print("- ")
    for (i <- 0 to 7) 
    {
	print("%02x ".format(env.mem.readByte(addr)))
	addr = addr + 1
    }
    print(" ")
    addr = startAddr
    for (i <- 0 to 15) 
    {
	val b = env.mem.readByte(addr)
	addr = addr + 1
	// b is a signed Byte, so bytes 0x80 and above are negative and print as '.'.
	if (0x20 <= b && b < 0x7f) // printable char
	{
	    print("%1c".format(b.toChar))
	}
	else
	{
	    print(".")
	}
	if (i == 7) 
	{
	    print(" ")
	}
    }
    print("\n")
  }
  
  /** breakpoint: set by address */
  def setBreakpoint(addr: Int): Boolean = 
  {
    // A duplicate address leaves the set unchanged and returns false.
    if (!breakpointsSet.contains(addr)) 
    {
      breakpointsSet = breakpointsSet + (addr)
      return true
    } 
    else 
    {
      print("0x%08x is already set".format(addr))
      return false
    }
  }
  def deleteBreakpoint(addr: Int): Boolean = 
  {
    if (breakpointsSet.contains(addr)) 
    {
      breakpointsSet = breakpointsSet - (addr)
      return true
    }
    else 
    {
      print("0x%08x is not set".format(addr))
      return false
    }
  }
  def listBreakpoints(): Int = 
  {
    var n = 0
    for (breakpoint <-  breakpointsSet) 
    {
      print("Breakpoint at 0x%08x\n".format(breakpoint))
      n = n + 1
    }
    return n
  }
  
  /** 
   * Continue until breakpoints 
   */
  def cont() = steps(EXECUTION_LIMITS)
  
  /**
   * continue by a number of instructions
   */
  override def steps(nStep: Int): Int = 
  {
      // The two instruction objects alternate: currentIns is the one whose first half ran last,
      // and the other is handed over so that the swap at the top of simMain1 turns it into the new
      // fetch target.
      val cIns = currentIns   // remember the instruction t execute (#0 or #1)
      val nIns = if (cIns == ins0) ins1 else ins0
      if (enableDelaySlot) simMain1(env.regs.pc, nStep, cIns, nIns) 
      else simMain0(env.regs.pc, nStep)
  }
  
  /**
   * Main simulation routine (with delayed branch as MIPS-I)
   * @param	startAddress	starting program address (initial PC)
   * @return number of instructions executed
   */
  def simMain(startAddress: Int) : Int = simMain(startAddress, EXECUTION_LIMITS)
  def simMain(startAddress: Int, nStep: Int) : Int = 
    if (enableDelaySlot) simMain1(startAddress, nStep) 
    else simMain0(startAddress, nStep)
  
  /**
   * Simulate the execution (with without delayed branch, illustrating
   * delayed branch)
   */
  def simMain0(startAddress: Int, nStep: Int) : Int = 
  {
    // A fresh instruction object is used on every call; ins0, ins1 and currentIns are left
    // untouched.
    val ins = new MIPSIns(env)
    var n = 0 	// the number of instructions simulated
    // Both PC and nextpc are reset from startAddress on every call; steps() passes the current PC
    // to resume.
    env.regs.setPc(startAddress)
    env.regs.setNextpc(startAddress + 4)
  
    breakable {
      for (i <- 1 to nStep)	// stop after so many simulations
      {
        if (!quietMode) print("[0x%08x] ".format(env.regs.pc))
      
        // fetch the instruction
        val instCode = env.mem.readWord(env.regs.pc)
        ins.setCode(instCode)

        // decode the instruction
        ins.decode(env.regs.nextpc())
        if (!quietMode) {
          print("0x%08x ".format(instCode))
          print(ins.print())
          if (!ins.isLoadOrStore) print("\n")
        }

        // The first visit after stopping clears the marker and lets the instruction run. Any later
        // visit to the same address stops again.
        if (env.regs.pc == lastBreakpoint) 
        {
        // if we just continued from a breakpoint, don't detect it again
  	lastBreakpoint = -1
        } 
        else if (breakpointsSet.contains(env.regs.pc)) 
        {
  	lastBreakpoint = env.regs.pc
  	printf("Breakpoint encounterd at 0x%08x\n".format(env.regs.pc))
  	break
        }
        
        // addresses with the top bit set are kernel space
        if ((env.regs.pc & 0x80000000) != 0) 
        {
  	printf("\nEntering kernel mode at 0x%08x\n".format(env.regs.pc))
  	break
        }

        ins.dispatch()	// Note: load/store in the delay slot not simulated

        if (!quietMode && ins.isLoadOrStore) 
        { 
  	  print("\t ([0x%08x]0x%08x)\n".format(
  	    ins.getAddress(),env.mem.readWord(ins.getAddress())))
        }
        n = n + 1
        
        env.regs.updatePc()
        
        // Tested after updatePc, so the instruction that reaches this address is executed and
        // counted.
        if (env.regs.pc == STOP_HANDLER) 
        {
  	  print("\nStop at 0x%08x\n".format(env.regs.pc))
  	  break
        }
      }
    }
    // Compares with the fixed limit, not nStep, so a run with nStep below 2000 never prints this.
    if (n == EXECUTION_LIMITS) 
    {
      print("reached execution limits (%d)\n".format(EXECUTION_LIMITS))
    }
    return n
  }
  
  /**
   * Simulate the execution, now with delayed branch
   */
  def simMain1(startAddress: Int, nStep: Int) : Int = 
    simMain1(startAddress, nStep, ins0, ins1)
  def simMain1(startAddress: Int, nStep: Int, ins0: Ins[MIPSRegs], prevIns0: Ins[MIPSRegs]) : Int = 
  {
    var prevIns: Ins[MIPSRegs] = prevIns0
    var ins = ins0
    
    var n = 0  // the number of instructions simulated
    env.regs.setPc(startAddress)
    env.regs.setNextpc(startAddress + 4)

    breakable {
      for (i <- 1 to nStep)	// stop after so many simulations
      {
        { // swap ins and prevIns
          val newIns = prevIns
          prevIns = ins
          ins = newIns
        }
        
        if (!quietMode) 
  	  print("[0x%08x] ".format(env.regs.pc))  // pc
  
        // fetch the instruction
        val instCode = env.mem.readWord(env.regs.pc)
        ins.setCode(instCode)

        // decode the instruction
        ins.decode(env.regs.nextpc())
        
        if (!quietMode) 
        {
          print("0x%08x ".format(instCode))	// instruction code
          print(ins.print())
          if (!ins.isLoadOrStore) print("\n")
        }
        
        if (env.regs.pc == lastBreakpoint) 
        {
  	  // if we just continued from a breakpoint, don't detect it again
  	  lastBreakpoint = -1
        }
        else if (breakpointsSet.contains(env.regs.pc)) 
        {
  	  lastBreakpoint = env.regs.pc
  	  print("Breakpoint encounterd at 0x%08x\n".format(env.regs.pc))
  	  ins = prevIns  // its second half is still pending
  	  break
        }
        
        // addresses with the top bit set are kernel space
        if ((env.regs.pc & 0x80000000) != 0) 
        {
  	  print("\nEntering kernel mode at 0x%08x\n".format(env.regs.pc))
  	  ins = prevIns  // its second half is still pending
  	  break
        }
        
        // simulate the instruction (before the branch instruction in theory)
        ins.dispatch0()		// first half of the instruction
        prevIns.dispatch1()  	// second half of the prev. instruction
        // Note: load/store in the delay slot not simulated
        
        if (!quietMode && ins.isLoadOrStore) 
        { 
  	  print("\t ([0x%08x]0x%08x)".format(
  	    ins.getAddress(),
  	    env.mem.readWord(ins.getAddress())))
          print("\n")
        }
        n = n + 1
        
        // update PC (possibly a branch instruction)
        env.regs.updatePc()
        
        if (env.regs.pc == STOP_HANDLER) 
        {
  	  print("\nStop at 0x%08x\n".format(env.regs.pc))
  	  break
        }
      }
    }
  
    // Saved so the next steps() call resumes with the same pairing; the previous instruction's
    // second half still runs first. After a stop at a breakpoint or kernel address, ins holds the
    // instruction whose second half is pending, since the one fetched there never ran.
    currentIns = ins     // update the current instruction
    if (n == EXECUTION_LIMITS) 
    {
      print("reached execution limits (%d)\n".format(EXECUTION_LIMITS))
    }
    return n
  }
  
  /** initialize memory content */
  def initMemory() 
  {
    // startup code
    memWriteWord(0x00000000, 0x3c1c1000)
    memWriteWord(0x00000004, 0x379c8000)
    memWriteWord(0x00000008, 0x3c1d7fff)
    memWriteWord(0x0000000c, 0x37bdfffc)
    memWriteWord(0x00000010, 0x00000000)
    memWriteWord(0x00000014, 0x08000400)  // jump to 0x1000
    memWriteWord(0x00000018, 0x00000000)
    
    // program
    memWriteWord(0x00001000, 0x21080005)
    memWriteWord(0x00001004, 0x35290000)
    memWriteWord(0x00001008, 0x3c0a1000)
    memWriteWord(0x0000100c, 0x354a0000)
    memWriteWord(0x00001010, 0x00000000)
    memWriteWord(0x00001014, 0x012a5820)
    memWriteWord(0x00001018, 0x8d6c0000)
    memWriteWord(0x0000101c, 0x01ac6820)
    memWriteWord(0x00001020, 0x0128702a)
    memWriteWord(0x00001024, 0x21290001)
    memWriteWord(0x00001028, 0x216b0004)
    memWriteWord(0x0000102c, 0x15c0fffa)
    memWriteWord(0x00001030, 0x00000000)
    memWriteWord(0x00001034, 0x3c010000)
    memWriteWord(0x00001038, 0x34220063)
    memWriteWord(0x0000103c, 0x0000000c)
    memWriteWord(0x00001040, 0x00000000)
    
    // data
    memWriteWord(0x10000000, 0x00000001)
    memWriteWord(0x10000004, 0x00000002)
    memWriteWord(0x10000008, 0x00000003)
    memWriteWord(0x1000000c, 0x00000004)
    memWriteWord(0x10000010, 0x00000005)
  }
  
  /** 
   * go (call main to simulate 2000 instructions).
   */
  def main(args: Array[String]) : Unit =
  {
    val sim = new MIPSSim()
    sim.init()
    sim.initMemory()
    try 
    {
      sim.simMain(0x00000000)  // execution begin at 0 (see initMemory())
      sim.regDump()
    } 
    catch 
    {    // check register values
      // Only Error is caught; registers are dumped before the stack trace so the state at failure
      // is visible.
      case e: Error => sim.regDump(); e.printStackTrace(); 
    }
  }
}
