/*
 * Holds a map coordinate together with an optional address, name and drop-point id. Equality and
 * hashing depend only on the coordinate, so two Points at the same latitude and longitude are
 * equal even when their addresses or names differ.
 */
package maps.domain;

import com.google.maps.model.LatLng;

import java.util.Objects;

public class Point {
    
    private int idDropPoint;

    private LatLng m_coordinate;
    
    private String m_address;
    
    private String m_name;
    
    /**
     * Both constructors go through setCoordinate. The address, name and id stay null or 0 until
     * they are set.
     */
    public Point(LatLng m_coordinate) {
        setCoordinate(m_coordinate);
    }
    
    public Point(double lat, double lng){
        setCoordinate(new LatLng(lat, lng));
    }

    /**
     * @return the m_coordinate
     */
    public LatLng getCoordinate() {
        return m_coordinate;
    }

    /**
     * @param m_coordinate the m_coordinate to set
     */
    public void setCoordinate(LatLng m_coordinate) {
        this.m_coordinate = m_coordinate;
    }

    /**
     * @return the m_address
     */
    public String getAddress() {
        return m_address;
    }

    /**
     * @param m_address the m_address to set
     */
    public void setAddress(String m_address) {
        this.m_address = m_address;
    }

    public int getIdDropPoint() {
        return idDropPoint;
    }

    public void setIdDropPoint(int idDropPoint) {
        this.idDropPoint = idDropPoint;
    }

    /**
     * @return the m_name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @param m_name the m_name to set
     */
    public void setName(String m_name) {
        this.m_name = m_name;
    }

    /**
     * Mixes only the coordinate, giving 79 * 7 + hash of the coordinate, which is 553 plus that
     * hash, or 553 for a null coordinate.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.m_coordinate);
        return hash;
    }

    /**
     * Compares the latitude and longitude doubles with ==, so 0.0 equals -0.0 and a NaN component
     * never matches. The getClass check makes subclass instances unequal to plain Points.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Point other = (Point) obj;
        return getCoordinate().lat == other.getCoordinate().lat &&
                getCoordinate().lng == other.getCoordinate().lng;
    }

    
    /**
     * Leaves out the name and drop-point id.
     */
    @Override
    public String toString() {
        return "Point{" + "m_coordinate=" + m_coordinate + ", m_address=" + m_address + '}';
    }
}
