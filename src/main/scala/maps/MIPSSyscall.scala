/*
 * Handles the syscall instruction by switching on the service code in $v0 (gpr 2), with the
 * argument taken from $a0 (gpr 4). Printing services return 0, STOP returns -1, and any other
 * code, including the declared float, double and read codes, throws an Error.
 */
package maps

import scala.util.control.Breaks.{break, breakable}

class MIPSSyscall(e: Env[MIPSRegs]) extends Syscall[MIPSRegs](e) {
  // Service codes for syscall instruction
  final val PRINT_INT    = 1
  final val PRINT_FLOAT  = 2
  final val PRINT_DOUBLE = 3
  final val PRINT_STRING = 4
  final val READ_INT     = 5
  final val READ_FLOAT   = 6
  final val READ_DOUBLE  = 7
  final val READ_STRING  = 8
  final val STOP         = 99

  def syscall(ins: Ins[MIPSRegs]): Int = {
    val code = env.regs.gpr(2)  //$v0
    code match {
      case PRINT_INT    => printInt();    return 0
      case PRINT_STRING => printString(); return 0
      case STOP         => return -1
      // Service codes without a case here land in this branch.
      case _            =>
        throw new Error("*** unknown system call code: " + code)
    }
  }

  private def printInt(): Unit = {
    val v = env.regs.gpr(4)  // $a0
    print("%d".format(v))
  }

  private def printString(): Unit = {
    var p = env.regs.gpr(4)  // $a0
    var buf: String = ""
    // Reads one byte at a time from memory until it reaches a zero byte. That zero byte is
    // appended to buf before the loop breaks.
    breakable { while(true) {
      val b = env.mem.readByte(p)
      buf += b.toChar
      if(b == 0) break
      p += 1
    }}
    print("%s".format(buf))
  }
}
