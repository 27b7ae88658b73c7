package maps.GUI;

import java.util.Arrays;
import java.util.Collections;

import maps.domain.Point;

/**
 * Drives the Waypoints screen as it is meant to be driven: the caller sets the start, waypoint and
 * end lists, then starts the screen. Run it from the folder that holds waypoints.html.
 */
public class WaypointsExample {

    private static Point point(double lat, double lng, String address) {
        Point p = new Point(lat, lng);
        p.setAddress(address);
        return p;
    }

    public static void main(String[] args) {
        Waypoints.setStart(Collections.singletonList(point(-33.8688, 151.2093, "1 George St, Sydney")));
        Waypoints.setWaypoints(Arrays.asList(
                point(-33.8731, 151.2065, "100 Market St, Sydney"),
                point(-33.8830, 151.2003, "2 Harris St, Ultimo")));
        Waypoints.setEnd(Collections.singletonList(point(-33.8915, 151.1950, "50 Broadway, Glebe")));
        Waypoints.main(args);
    }
}
