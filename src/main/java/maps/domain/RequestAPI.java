/*
 * Wraps the Google Maps Java client to reverse-geocode points and to request driving distances and
 * durations from the Distance Matrix service, avoiding tolls, in metric units and with en-AU
 * language. The constructor is private, and getInstance and getEdgeWithDistance each build a fresh
 * instance with its own GeoApiContext. Every request blocks on await. Failures are logged at
 * SEVERE and are not thrown; instead the method returns null or -1, or leaves fields unset.
 * getEdgeWithDistance chains two reverse geocodes and one distance request into a Branch.
 */
package maps.domain;

import com.google.maps.DirectionsApi;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;
import com.google.maps.model.Unit;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestAPI {

    private GeoApiContext m_context;

    private final static String APIKEY = "YOUR_API_KEY";

    private RequestAPI() {
        m_context = new GeoApiContext().setApiKey(APIKEY);
    }

    /**
     * Keeps only the formatted address of the first geocoding result. If the request fails, the
     * point's address stays unchanged.
     */
    public void getAddressByCoordinates(Point point) {
        try {
            GeocodingResult[] results = GeocodingApi.newRequest(m_context).latlng(point.getCoordinate()).await();
            point.setAddress(results[0].formattedAddress);
        } catch (Exception ex) {
            Logger.getLogger(RequestAPI.class.getName()).log(Level.SEVERE, "Not possible to get address!", ex);
        }
    }

    /**
     * Each origin becomes one matrix row and each destination one element in every row, in list
     * order, so 2 origins and 3 destinations give 2 rows of 3 elements. Returns null on failure.
     */
    public DistanceMatrix getDistanceBetweenTwoPoints(List<Point> origns, List<Point> destinations) {
     
        LatLng[] originPoint = new LatLng[origns.size()];
        LatLng[] endPoint = new LatLng[destinations.size()];
        for (int i = 0; i < origns.size(); i++) {
            originPoint[i] = origns.get(i).getCoordinate();
        }
        for (int i = 0; i < destinations.size(); i++) {
            endPoint[i] = destinations.get(i).getCoordinate();
        }

        try {
            DistanceMatrix result = DistanceMatrixApi.newRequest(m_context).origins(originPoint)
                    .destinations(endPoint).mode(TravelMode.DRIVING)
                    .language("en-AU").avoid(DirectionsApi.RouteRestriction.TOLLS)
                    .units(Unit.METRIC).await();

            return result;
        } catch (Exception ex) {
            Logger.getLogger(RequestAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }


    /**
     * Reads only row 0, element 0, in meters. The value -1 marks failure, which no real distance
     * can take.
     */
    private long getDistanceBetweenTwoPoints(Point origin, Point desteny) {
        try {
            DistanceMatrix result = DistanceMatrixApi.newRequest(m_context).origins(origin.getCoordinate())
                    .destinations(desteny.getCoordinate()).mode(TravelMode.DRIVING).language("en-AU")
                    .avoid(DirectionsApi.RouteRestriction.TOLLS).units(Unit.METRIC).await();

            return result.rows[0].elements[0].distance.inMeters;
        } catch (Exception ex) {
            Logger.getLogger(RequestAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        return -1;
    }

    /**
     * Writes meters and seconds into the given Branch. On failure the Branch keeps the values it
     * already had.
     */
    private void getDistanceBetweenTwoPoints(Branch route) {
        try {
            DistanceMatrix result = DistanceMatrixApi.newRequest(m_context).origins(route.getOrigin().getCoordinate())
                    .destinations(route.getDestiny().getCoordinate()).mode(TravelMode.DRIVING).language("en-AU")
                    .avoid(DirectionsApi.RouteRestriction.TOLLS).units(Unit.METRIC).await();

            route.setDistance(result.rows[0].elements[0].distance.inMeters);
            route.setDuration(result.rows[0].elements[0].duration.inSeconds);
        } catch (Exception ex) {
            Logger.getLogger(RequestAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Makes three blocking requests, two geocodes and one distance lookup, so the returned Branch
     * carries the addresses of both ends, its distance and its duration.
     */
    public static Branch getEdgeWithDistance(double lat1, double lng1, double lat2, double lng2) {
        RequestAPI requestAPI = new RequestAPI();
        Point origin = new Point(lat1, lng1);
        requestAPI.getAddressByCoordinates(origin);
        Point des = new Point(lat2, lng2);
        requestAPI.getAddressByCoordinates(des);
        Branch root = new Branch(origin, des);
        requestAPI.getDistanceBetweenTwoPoints(root);
        return root;
    }

    /**
     * Returns a new instance, with a new context, on every call, so instances are never shared.
     */
    public static RequestAPI getInstance() {
        return new RequestAPI();
    }

}
