package formats.geo;

import app.geo.GeoPlace;
import app.geo.GeoPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the places of a KML document: every tuple of every coordinates element, in document
 * order, so a Point gives one place and a LineString one place per vertex.
 */
public final class KmlParser {

    /**
     * A tuple is "longitude,latitude[,altitude]"; tuples are separated by white space. Tuples that
     * are not numbers are skipped.
     */
    public List<GeoPlace> parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        final List<GeoPlace> places = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !"coordinates".equals(parser.getName())) {
                continue;
            }
            for (String tuple : parser.nextText().trim().split("\\s+")) {
                final String[] values = tuple.split(",");
                if (values.length < 2) {
                    continue;
                }
                try {
                    final GeoPoint point = new GeoPoint();
                    point.longitude = Double.parseDouble(values[0].trim());
                    point.latitude = Double.parseDouble(values[1].trim());
                    final GeoPlace place = new GeoPlace();
                    place.coordinates = point;
                    places.add(place);
                } catch (NumberFormatException e) {
                    // not a coordinate tuple
                }
            }
        }
        return places;
    }
}
