/*
 * Runs the simulator from address 0 and dumps the registers when it finishes or throws an Error.
 */
package maps

object Test1 {
  def main(args: Array[String]) =
  {
    val sim: Sim = new MIPSSim()
    sim.init()
    sim.initMemory()

    try {
     sim.simMain(0)
     sim.regDump()
    } catch {
      case e:Error => 
        sim.regDump()
        e.printStackTrace()
    }
  }
}
