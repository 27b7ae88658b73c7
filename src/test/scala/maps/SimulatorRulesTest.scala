/*
 * Runs small programs to their stop and compares registers, once with the delay slot enabled and
 * once with it disabled, using a fresh simulator each time. Tests that expect equal results check
 * both maps, and tests where the modes differ destructure the pair.
 */
package maps

import java.nio.file.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Instruction semantics of MIPSIns, on the two-stage (delay slot) path and the single-step path. */
class SimulatorRulesTest {
  private val Stop = "        li      $v0, 99\n        syscall\n"

  /** Runs `src` to its stop; returns the registers, two-stage mode first, then single-step. */
  private def run(dir: Path, src: String): Seq[Map[String, Int]] = Seq(true, false).map { delaySlot =>
    val sim = Run.load(dir, src)
    sim.setEnableDelaySlot(delaySlot)
    sim.setQuietModeFlag(true)
    // The register dump is captured from standard output and parsed by Run.regs, so values come
    // back as signed Ints.
    Run.regs(Run.capture { Main.exec(sim, 1000); sim.regDump() }._2)
  }

  @Test def compareShiftAndLuiOnNegativeValues(@TempDir dir: Path): Unit =
    run(dir,
      """        li      $t0, -16
        |        slt     $t1, $t0, $zero
        |        sltu    $t2, $t0, $zero
        |        sltiu   $t3, $zero, -1
        |        sll     $t5, $t0, 2
        |        srl     $t6, $t0, 2
        |        sra     $t7, $t0, 2
        |        lui     $s0, 0x1234
        |""".stripMargin + Stop).foreach { r =>
      // Here $t0 = -16 = 0xfffffff0. sll by 2 gives 0xffffffc0, srl shifts in zeros for
      // 0x3ffffffc, and sra keeps the sign for 0xfffffffc. Unsigned, $t0 is not below zero, but 0
      // is below 0xffffffff.
      assertEquals(0xfffffff0, r("t0"))
      assertEquals(1, r("t1"))
      assertEquals(0, r("t2"))
      assertEquals(1, r("t3"))
      assertEquals(0xffffffc0, r("t5"))
      assertEquals(0x3ffffffc, r("t6"))
      assertEquals(0xfffffffc, r("t7"))
      assertEquals(0x12340000, r("s0"))
    }

  @Test def multAndDivGoToHiAndLo(@TempDir dir: Path): Unit =
    run(dir,
      """        li      $t0, 0x10000
        |        mult    $t0, $t0
        |        mfhi    $s0
        |        mflo    $s1
        |        li      $t1, 7
        |        li      $t2, -2
        |        div     $t1, $t2
        |        mflo    $s2
        |        mfhi    $s3
        |        li      $t3, 3
        |        multu   $t2, $t3
        |        mfhi    $s4
        |        mflo    $s5
        |        divu    $t2, $t3
        |""".stripMargin + Stop).foreach { r =>
      // 0x10000 squared is 2^32, so hi is 1 and lo is 0. 7 div -2 truncates to -3 with remainder
      // 1. multu of 0xfffffffe by 3 gives hi 2 and lo -6. The final divu leaves 0x55555554 in lo
      // and 2 in hi.
      assertEquals(Seq(1, 0, -3, 1), Seq(r("s0"), r("s1"), r("s2"), r("s3")))
      assertEquals(Seq(2, -6), Seq(r("s4"), r("s5")))
      assertEquals(Seq(2, 0x55555554), Seq(r("hi"), r("lo")))
    }

  @Test def storeByteAndLoadByte(@TempDir dir: Path): Unit =
    run(dir,
      """        la      $t0, d
        |        li      $t1, 0x1234
        |        sb      $t1, 1($t0)
        |        lw      $t2, 0($t0)
        |        lb      $t3, 1($t0)
        |        lb      $t4, 3($t0)
        |        nop
        |""".stripMargin + Stop + "        .data\nd:      .word   0x112233c4\n").foreach { r =>
      // Words are big-endian: the byte 0x34 stored at offset 1 turns 0x112233c4 into 0x113433c4,
      // and lb at offset 3 sign-extends 0xc4.
      assertEquals(0x113433c4, r("t2"))
      assertEquals(0x34, r("t3"))
      assertEquals(0xffffffc4, r("t4"))
    }

  @Test def aLoadReachesItsRegisterOneInstructionLaterInTwoStageMode(@TempDir dir: Path): Unit = {
    val Seq(twoStage, singleStep) = run(dir,
      """        la      $t0, d
        |        lw      $t1, 0($t0)
        |        or      $t2, $t1, $zero
        |        or      $t3, $t1, $zero
        |""".stripMargin + Stop + "        .data\nd:      .word   42\n")
    // In two-stage mode, the or right after the lw still sees the old $t1 of 0.
    assertEquals(Seq(0, 42), Seq(twoStage("t2"), twoStage("t3")))
    assertEquals(Seq(42, 42), Seq(singleStep("t2"), singleStep("t3")))
  }

  @Test def linkValuesOfJalAndJalr(@TempDir dir: Path): Unit = {
    val Seq(twoStage, singleStep) = run(dir,
      """        jal     f
        |        nop
        |""".stripMargin + Stop +
      """f:      or      $s0, $ra, $zero
        |        la      $t0, g
        |        jalr    $s1, $t0
        |        nop
        |""".stripMargin + Stop + "g:\n" + Stop)
    // jal at 0 links 8 in two-stage mode and 4 otherwise. jalr sits at 0x1c, after f at 0x10 and
    // the two-word la.
    assertEquals(Seq(0x8, 0x24), Seq(twoStage("s0"), twoStage("s1")))
    assertEquals(Seq(0x4, 0x20), Seq(singleStep("s0"), singleStep("s1")))
  }

  @Test def anUnknownSystemCallStopsTheRun(@TempDir dir: Path): Unit = {
    Run.write(dir, "s.s", "        li      $v0, 7\n        syscall\n")
    val out = Run(dir, "maps.Main", "-e", "-q", "s.s")()
    assertTrue(out.contains("java.lang.Error: *** unknown system call code: 7"), out)
    assertTrue(out.contains("no instructions executed"), out)
    assertEquals(4, Run.regs(out)("pc"))
  }
}
