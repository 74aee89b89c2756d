package com.Zenritro.Roscopei2000.Utils;

/**
 * A static class for converting from the raw latitude/longitude data to the
 * string data format for the Exif header of Images
 */
public class GPSFormatConverter {

    /**
     * One shared buffer, which is why convert is synchronized.
     */
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns the supplied latitude or longitude as a string formatted for
     * insertion into an Exif header
     *
     * @param coordinate the latitude or longitude value supplied as a real
     * @return the formatted string
     */
    public static final synchronized String convert(double coordinate) {

        // The sign is dropped; the hemisphere comes from latitudeRef/longitudeRef.
        coordinate = Math.abs(coordinate);
        int degree = (int) coordinate;
        coordinate *= 60;
        coordinate -= (degree * 60.0d);
        int minute = (int) coordinate;
        coordinate *= 60;
        coordinate -= (minute * 60.0d);
        // Seconds are truncated to thousandths. Example: 12.5 gives "12/1,30/1,0/1000," with the
        // trailing comma.
        int second = (int) (coordinate * 1000.0d);

        sb.setLength(0);
        sb.append(degree);
        sb.append("/1,");
        sb.append(minute);
        sb.append("/1,");
        sb.append(second);
        sb.append("/1000,");
        return sb.toString();
    }

    /**
     * Returns the hemisphere reference ("N" or "S") for the supplied latitude
     */
    public static String latitudeRef(double coord) {
        // Zero counts as north.
        if (coord < 0.0d)
            return "S";
        else
            return "N";
    }

    /**
     * Returns the hemisphere reference ("E" or "W") for the supplied longitude
     */
    public static String longitudeRef(double coord) {
        // Zero counts as east.
        if (coord < 0.0d)
            return "W";
        else
            return "E";
    }
}
