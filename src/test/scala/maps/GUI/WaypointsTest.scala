/*
 * Checks that the page built by Waypoints shows the start, via and end lists each under its own
 * element. The static setters fill the lists, and a JFXPanel starts the JavaFX runtime. The
 * browser is then built on the FX thread, where a load listener reads each list back by script
 * into a future that the test thread waits on.
 */
package maps.GUI

import java.util.concurrent.{CompletableFuture, TimeUnit}
import scala.collection.JavaConverters._
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import maps.domain.Point
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WaypointsTest {
  private def points(addresses: String*) =
    addresses.zipWithIndex.map { case (a, i) => val p = new Point(i, i); p.setAddress(a); p }.asJava

  @Test def eachListIsShownInItsOwnPlace(): Unit = {
    Waypoints.setStart(points("Start St"))
    // The apostrophe, backslash and double quotes must come back verbatim, so any escaping of
    // addresses has to round-trip.
    Waypoints.setWaypoints(points("Via O'Brien", "C:\\Depot \"North\""))
    Waypoints.setEnd(points("End Rd"))
    new JFXPanel() // starts the JavaFX runtime, as the screen does
    val shown = new CompletableFuture[Seq[String]]
    Platform.runLater(() => {
      val browser = new Waypoints().newBrowser()
      val engine = browser.webEngine
      engine.getLoadWorker.stateProperty.addListener((_, _, state: Worker.State) => {
        if (state == Worker.State.SUCCEEDED)
          shown.complete(Seq("start", "waypoints", "end").map(id => engine.executeScript(
            s"Array.prototype.map.call(document.getElementById('$id').children, " +
              "function (li) { return li.textContent; }).join('|')").toString))
        if (state == Worker.State.FAILED) shown.completeExceptionally(engine.getLoadWorker.getException)
      })
    })
    assertEquals(Seq("Start St", "Via O'Brien|C:\\Depot \"North\"", "End Rd"), shown.get(60, TimeUnit.SECONDS))
  }
}
