/*
 * Walks the pull parser's events up to END_DOCUMENT and builds a CollageData. Each frame element
 * becomes a CollageFrame in document order, and each line element adds one separate segment to a
 * single border path. Other elements, text and nesting are ignored, so frames and lines may appear
 * anywhere in the document.
 */
package com.fentalix.abeautifulmess;

import android.graphics.Path;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a collage description: frame elements (x, y, width, height and aspect in output-bitmap
 * pixels, with an optional clip polygon "x,y x,y ..." in the frame's own pixels) and line
 * elements (x1, y1, x2, y2) that make up the border. Every coordinate is multiplied by the scale.
 */
public class CollageXMLParser {
	/**
	 * A null namespace makes getAttributeValue match attributes by name alone.
	 */
	private static final String ns = null;

	public static class CollageFrame {
		public int x;
		public int y;
		public int width;
		public int height;
		public int aspect_ratio_id;
		public Path clip_path;
	}

	public static class CollageData {
		public ArrayList<CollageFrame> collageFrames = new ArrayList<CollageFrame>();
		public Path borderPath = new Path();

		@Override
		public String toString() {
			return "CollageData: " + collageFrames.size() + " frames";
		}
	}

	public CollageData parse(XmlPullParser parser, float scale) throws XmlPullParserException, IOException {
		CollageData data = new CollageData();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("frame")) {
				CollageFrame frame = new CollageFrame();
				// Scaling happens before the int cast, so fractions are dropped: x="101" with
				// scale 0.5 gives 50. A missing attribute reaches Integer.parseInt as null and
				// throws NumberFormatException.
				frame.x = (int) (scale * Integer.parseInt(parser.getAttributeValue(ns, "x")));
				frame.y = (int) (scale * Integer.parseInt(parser.getAttributeValue(ns, "y")));
				frame.width = (int) (scale * Integer.parseInt(parser.getAttributeValue(ns, "width")));
				frame.height = (int) (scale * Integer.parseInt(parser.getAttributeValue(ns, "height")));
				// The aspect id is an identifier, not a length, so it is not scaled.
				frame.aspect_ratio_id = Integer.parseInt(parser.getAttributeValue(ns, "aspect"));
				String clip = parser.getAttributeValue(ns, "clip");
				if (clip != null) {
					frame.clip_path = new Path();
					// Points are split on runs of whitespace, and each point on its comma. The
					// first point starts the polygon, and close() joins the last point back to it.
					String[] points = clip.trim().split("\\s+");
					for (int i = 0; i < points.length; i++) {
						String[] xy = points[i].split(",");
						float px = scale * Float.parseFloat(xy[0]);
						float py = scale * Float.parseFloat(xy[1]);
						if (i == 0) {
							frame.clip_path.moveTo(px, py);
						} else {
							frame.clip_path.lineTo(px, py);
						}
					}
					frame.clip_path.close();
				}
				data.collageFrames.add(frame);
			} else if (parser.getName().equals("line")) {
				// Each line starts its own sub-path with moveTo, so lines need not touch and are
				// never joined to one another.
				data.borderPath.moveTo(scale * Float.parseFloat(parser.getAttributeValue(ns, "x1")),
						scale * Float.parseFloat(parser.getAttributeValue(ns, "y1")));
				data.borderPath.lineTo(scale * Float.parseFloat(parser.getAttributeValue(ns, "x2")),
						scale * Float.parseFloat(parser.getAttributeValue(ns, "y2")));
			}
		}
		return data;
	}
}
