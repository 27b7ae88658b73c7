package maps

import java.nio.file.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MainTest {
  @Test def execRunsToTheStopSyscall(@TempDir dir: Path): Unit = {
    Run.write(dir, "sum.s", Run.Sum)
    val out = Run(dir, "maps.Main", "-e", "sum.s")()
    assertTrue(out.replace("\u0000", "").contains("sum=[0x0000003c]"), out)
    assertTrue(out.contains("15[0x00000048]"), out)
    assertTrue(out.contains("Stop at 0xfffffffc"), out)
    val r = Run.regs(out)
    assertEquals(0xfffffffc, r("pc"))
    assertEquals(15, r("t2"))
    assertEquals(0, r("t1"))
    assertEquals(0x10000014, r("t0"))
    assertEquals(99, r("v0"))
  }
}
