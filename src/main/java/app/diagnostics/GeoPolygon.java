/*
 * Parses WKT-style polygon text into a list of GPS points and tests whether a point lies inside
 * such a ring by ray casting. parsePolygon builds the list that containsPoint consumes.
 * containsPoint first checks whether any edge spans more than 180 degrees of longitude, then
 * counts crossings through crossesEdge, passing that flag along so negative longitudes can be
 * shifted.
 */
package app.diagnostics;

import com.obrolio.entities.datatypes.DtGps;

import java.util.ArrayList;

public abstract class GeoPolygon {
    /**
     * Accepts "POLYGON((...))" or a bare point list. Points are comma-separated, and each point is
     * "longitude latitude": "10 45" gives latitude 45, longitude 10. A non-numeric coordinate
     * throws NumberFormatException to the caller.
     */
    public static ArrayList parsePolygon(String wktProp) {
        String polygonStr = wktProp;

        if (polygonStr.startsWith("POLYGON")) {
            polygonStr = polygonStr.replace("POLYGON((", "");
            polygonStr = polygonStr.replace("))", "");
        }

        ArrayList polyline = new ArrayList();
        for (String pointStr : polygonStr.split(",")) {
            String[] latlon = pointStr.split(" ");

            DtGps gps = new DtGps();
            gps.setLatitude(Double.parseDouble(latlon[1]));
            gps.setLongitude(Double.parseDouble(latlon[0]));

            polyline.add(gps);
        }

        return polyline;
    }

    // Even-odd rule: the point is inside when it crosses an odd number of edges
    public static boolean containsPoint(DtGps paramGps, ArrayList arrayList) {
        // A null point or ring is treated as outside.
        if (paramGps == null || arrayList == null) {
            return false;
        }

        int intersectCount = 0;
        int size = arrayList.size();
        // A ring with an edge spanning more than 180 degrees crosses longitude 180.
        boolean wrap = false;
        // The modulo includes the closing edge from the last vertex back to the first.
        for (int j = 0; j < size; j++) {
            if (Math.abs(((DtGps) arrayList.get(j)).getLongitude() - ((DtGps) arrayList.get((j + 1) % size)).getLongitude()) > 180) {
                wrap = true;
            }
        }
        int i = 0;
        while (i < size) {
            int i2 = i + 1;
            // Wrapping i2 to 0 joins the last vertex to the first, so the ring need not repeat its
            // starting point.
            if (crossesEdge((DtGps) arrayList.get(i), (DtGps) arrayList.get(i2 >= size ? 0 : i2), paramGps, wrap)) {
                intersectCount++;
            }
            i = i2;
        }

        // A point inside a square crosses one edge on its eastward ray and returns true; a point
        // west of it crosses two and returns false.
        if (intersectCount % 2 == 1) {
            return true;
        }

        return false;
    }

    // Whether a ray from point a2 towards increasing longitude crosses the edge b-c
    private static boolean crossesEdge(DtGps b, DtGps c, DtGps a2, boolean wrap) {

        double ax = a2.getLongitude();
        double ay = a2.getLatitude();
        double bx = b.getLongitude();
        double by = b.getLatitude();
        double cx = c.getLongitude();
        double cy = c.getLatitude();

        // Orders the edge so b is its lower-latitude end, which the band test below relies on.
        if (by > cy) {
            bx = c.getLongitude();
            by = c.getLatitude();
            cx = b.getLongitude();
            cy = b.getLatitude();
        }

        // For a ring crossing longitude 180, maps negative longitudes onto 180..360, so -170
        // becomes 190. An edge from 170 to -170 then spans 170..190 instead of the whole globe.
        if (wrap) {
            if (ax < 0) {
                ax += 360;
            }

            if (bx < 0) {
                bx += 360;
            }

            if (cx < 0) {
                cx += 360;
            }
        }

        // Nudging the point's latitude off a vertex latitude stops a ray through a shared vertex
        // from counting for both edges that meet there.
        if (ay == by || ay == cy) {
            ay += .00000001;
        }

        if ((ay > cy || ay < by) || (ax > Math.max(bx, cx))) {
            return false;
        }

        // Inside the latitude band and west of both ends, the eastward ray must cross.
        if (ax < Math.min(bx, cx)) {
            return true;
        }

        // Otherwise the slopes b→point and b→c are compared, with Float.MAX_VALUE standing for a
        // vertical line. For b=(0,0), c=(2,2) and point (0.5,1): red 2 ≥ blue 1, so the point is
        // west of the edge and crosses.
        double red;
        if (bx != ax) {
            red = ((ay - by) / (ax - bx));
        } else {
            red = Float.MAX_VALUE;
        }

        double blue;
        if (bx != cx) {
            blue = ((cy - by) / (cx - bx));
        } else {
            blue = Float.MAX_VALUE;
        }

        return red >= blue;
    }
}
