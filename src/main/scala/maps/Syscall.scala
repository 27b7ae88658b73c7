package maps

// abstract base for system call handlers.
abstract class Syscall[RegsT <: Regs](var env:Env[RegsT]) {

  /**
   * A Long, so the count does not wrap at Int.MaxValue.
   */
  var numSyscalls = 0L;
  def syscall(ins: Ins[RegsT]): Int
}
