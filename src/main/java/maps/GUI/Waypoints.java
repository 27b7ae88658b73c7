/*
 * Shows a Swing window that hosts a JavaFX web view, loads a local HTML page and passes three
 * lists of point addresses into that page's scripts. main queues initAndShowGUI on the Swing
 * thread, which builds the frame and a JFXPanel. It then hands scene building to the JavaFX thread
 * through initFX and createScene, which add a Browser. The static start, end and waypoints lists
 * are shared state and must be set before the page finishes loading. When it does, buildArray
 * turns each list into a JavaScript array literal for the page's load functions.
 */
package maps.GUI;

import java.io.File;
import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import maps.domain.Point;

public class Waypoints {

    Browser myBrowser;

    /**
     * Static, so every Waypoints instance and Browser reads the same three lists, which are the
     * ones most recently passed to the setters.
     */
    private static List<Point> end;

    private static List<Point> waypoints;

    private static List<Point> start;

    /**
     * @return the end
     */
    public static List<Point> getEnd() {
        return end;
    }

    /**
     * @param aEnd the end to set
     */
    public static void setEnd(List<Point> aEnd) {
        end = aEnd;
    }

    /**
     * @return the waypoints
     */
    public static List<Point> getWaypoints() {
        return waypoints;
    }

    /**
     * @param aWaypoints the waypoints to set
     */
    public static void setWaypoints(List<Point> aWaypoints) {
        waypoints = aWaypoints;
    }

    /**
     * @return the start
     */
    public static List<Point> getStart() {
        return start;
    }

    /**
     * @param aStart the start to set
     */
    public static void setStart(List<Point> aStart) {
        start = aStart;
    }

    /**
     * Builds a JavaScript array of single-quoted address strings, with commas only between items,
     * so addresses "A St" and "O'Hare" give ['A St','O\'Hare'] and an empty list gives []. A null
     * address becomes the text null through String.valueOf.
     */
    public String buildArray(List<Point> point) {
        String array = "[";

        for (int i = 0; i < point.size(); i++) {
            // escape the address so it stays a single JavaScript string literal
            String address = String.valueOf(point.get(i).getAddress())
                    .replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Backslashes were doubled before quotes were escaped, because the reverse order would
            // double the backslash added for each quote and end the literal early.
            array += "'" + address + "'";
            if (i != point.size() - 1) {
                array += ",";
            }
        }
        array += "]";

        return array;
    }

    public Browser newBrowser() {
        return new Browser();
    }

    /**
     * Inner class so the load listener can call the enclosing buildArray. The constructor
     * registers every handler before calling load, so no state change of the load worker is
     * missed.
     */
    class Browser extends Region {

        HBox toolbar;

        WebView webView = new WebView();
        WebEngine webEngine = webView.getEngine();

        public Browser() {
            webEngine.setJavaScriptEnabled(true);

            webEngine.getLoadWorker().stateProperty().
                    addListener((ObservableValue<? extends Worker.State> obs, Worker.State oldValue, Worker.State newValue) -> {
                        if (newValue == Worker.State.FAILED) {
                            System.out.println(webEngine.getLoadWorker().getException().toString());
                        }
                        // On success, the page must already define loadEndPoints, loadStartPoints
                        // and loadWayPoints, which are called in that order. All three static
                        // lists must be non-null here, because buildArray calls size on them.
                        if (newValue == Worker.State.SUCCEEDED) {
                            String buildStartArray = buildArray(Waypoints.start);
                            String buildEndArray = buildArray(Waypoints.end);
                            String buildWayPointsArray = buildArray(Waypoints.waypoints);

                            webEngine.executeScript("loadEndPoints(" + buildEndArray + ");");
                            webEngine.executeScript("loadStartPoints(" + buildStartArray + ");");
                            webEngine.executeScript("loadWayPoints(" + buildWayPointsArray + ");");

                            System.out.println("finished loading");
                        }
                    });

            webEngine.setOnError(new EventHandler<WebErrorEvent>() {
                @Override
                public void handle(WebErrorEvent event) {
                    System.out.println(event.getMessage());
                }
            });

            webEngine.setOnAlert(new EventHandler<WebEvent<String>>() {
                @Override
                public void handle(WebEvent<String> event) {
                    System.out.println(event.getData());
                }
            });

            File file = null;
            URL url = null;
            try {
                // A relative path, so it is resolved against the process's working directory.
                file = new File("waypoints.html");
                url = file.toURL();
            } catch (Exception e) {
            }

            // load returns at once, and the state listener above runs later on the JavaFX thread.
            webEngine.load(url.toExternalForm());

            //add the Web View to the scene
            getChildren().add(webView);

        }

    }

    /**
     * Creating the JFXPanel starts the JavaFX runtime. The scene is built later through
     * Platform.runLater because JavaFX nodes must be created on the JavaFX application thread.
     * EXIT_ON_CLOSE ends the JVM when the window closes.
     */
    private static void initAndShowGUI() {
        // This method is invoked on Swing thread
        JFrame frame = new JFrame("Path Calculations!");
        final JFXPanel fxPanel = new JFXPanel();
        frame.add(fxPanel);
        frame.setSize(800, 600);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                initFX(fxPanel);
            }
        });
    }

    private static void initFX(JFXPanel fxPanel) {
        Scene scene = createScene();
        fxPanel.setScene(scene);
    }

    private static Scene createScene() {
        Group root = new Group();
        Scene scene = new Scene(root, Color.ALICEBLUE);

        // Browser is an inner class and needs an enclosing Waypoints instance, which newBrowser
        // supplies.
        Waypoints screen = new Waypoints();

        final Browser browser = screen.newBrowser();

        root.getChildren().add(browser);
        return (scene);
    }

    public static void main(String[] args) {

        // The Swing frame must be built on the event dispatch thread, so startup is queued there.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                initAndShowGUI();
            }
        });
    }

}
