/*
 * Loads a named skin's layout from an XML file in the app's layout directory, picked by view size
 * and keyboard state. When the file can't be read or has no video rect, it falls back to a
 * defaults provider. getLayoutFile builds the file name, readLayoutFile turns control elements
 * into a map from type to bounds, and getLayout joins the two; getDefaultLayout always delegates.
 */
package com.ixravio.free.gba.layout;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;

import com.ixravio.free.gba.AppStorage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class SkinLayoutProvider implements LayoutProvider {
	private final LayoutProvider defaults;
	private final String layoutName;

	public SkinLayoutProvider(String layoutName, Context context) {
		this(layoutName, new DefaultLayoutProvider(context));
	}

	public SkinLayoutProvider(String layoutName, LayoutProvider defaults) {
		this.layoutName = layoutName;
		this.defaults = defaults;
	}

	/**
	 * Expects four comma-separated integers, left, top, right, bottom, e.g. "0,0,240,160"; a
	 * missing token or a non-number throws, and readLayoutFile catches it.
	 */
	private static Rect parseBounds(String bounds) {
		StringTokenizer tok = new StringTokenizer(bounds, ",");
		return new Rect(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok
				.nextToken()), Integer.parseInt(tok.nextToken()), Integer
				.parseInt(tok.nextToken()));
	}

	private static Map<String, Rect> readLayoutFile(File file) {
		BufferedInputStream in = null;
		Map<String, Rect> rects;
		try {
			in = new BufferedInputStream(new FileInputStream(file));

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			rects = new HashMap<String, Rect>();
			// Each control start tag with a type attribute adds one entry; a repeated type keeps
			// its last bounds, and any error discards the whole file.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equals("control")) {
					String type = parser.getAttributeValue(null, "type");
					if (type == null) {
						continue;
					}
					Rect bounds = parseBounds(parser
							.getAttributeValue(null, "bounds"));
					rects.put(type, bounds);
				}
			}
		} catch (Throwable t) {
			// On any failure, including a missing file, the stream is closed if it was opened, and
			// null makes getLayout use the defaults.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			t.printStackTrace();
			return null;
		}
		try {
			in.close();
		} catch (Exception e) {
			return null;
		}
		return rects;
	}

	@Override
	public Map<String, Rect> getDefaultLayout(int width, int height,
			boolean keyboardOpen) {
		return defaults.getDefaultLayout(width, height, keyboardOpen);
	}

	@Override
	public Map<String, Rect> getLayout(int width, int height,
			boolean keyboardOpen) {
		File layoutFile = getLayoutFile(width, height, keyboardOpen);
		// With the keyboard open and no -kbopen file, the plain file for the same size is tried
		// instead.
		if (keyboardOpen && !layoutFile.exists()) {
			layoutFile = getLayoutFile(width, height, false);
		}
		Map<String, Rect> rects = readLayoutFile(layoutFile);
		// A layout without a video rect is treated as unusable.
		if (rects == null || !rects.containsKey("video")) {
			return defaults.getLayout(width, height, keyboardOpen);
		}
		return rects;
	}

	public File getLayoutFile(int width, int height, boolean keyboardOpen) {
		// E.g. skin "my skin" at 1280x720 with the keyboard open gives
		// my%20skin-1280x720-kbopen.xml; Uri.encode also escapes slashes, so the name stays a
		// single file name.
		String name = String.format(Locale.US, "%s-%dx%d", Uri.encode(layoutName),
				width, height);
		if (keyboardOpen) {
			name += "-kbopen";
		}
		name += ".xml";
		return new File(AppStorage.getLayoutDir(), name);
	}
}
