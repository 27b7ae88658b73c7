/*
 * Pairs a register set with memory; sys stays null until something assigns it.
 */
package maps

//----------------------------------------------------------------------
// Env
//----------------------------------------------------------------------

abstract class Env[RegsT <: Regs](val regs: RegsT, val mem: Mem) {
  var sys: Syscall[RegsT] = null
}
