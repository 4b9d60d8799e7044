/*
 * Handles XML in two ways: Android menu resources become ordered lists of ListItem, and arbitrary
 * streams become DOM documents, with helpers that find child elements by name. Menu parsing first
 * collects the visible items, then rearranges them by the order saved in settings for that
 * resource and places unlisted items after the listed ones. DOM lookups match names ignoring case
 * and any namespace prefix.
 */
package app.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.dialog.ListItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

public final class XmlUtils {
	/**
	 * Returns "" rather than null when the attribute is absent, so a missing attribute and an
	 * empty one look the same.
	 */
	public static String getAttribute(Element node, String name) {
		if (node.hasAttributes()) {
			Node n = node.getAttributes().getNamedItem(name);

			if (n != null)
				return n.getNodeValue();
		}
		return "";
	}

	/**
	 * Gives the value of the first text child; if the loop reaches the last child without meeting
	 * one, it returns that child's name in angle brackets, e.g. <a><b/><c/></a> gives "<c>".
	 * Returns null for a null or childless element.
	 */
	private static String getElementText(Element ele) {
		if (ele != null) {
			if (ele.hasChildNodes()) {
				for (Node n = ele.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.TEXT_NODE) {
						return n.getNodeValue();
					} else if (n.getNextSibling() == null) {
						return "<" + n.getNodeName() + ">";
					}
				}
			}
		}
		return null;
	}

	public static List<ListItem> parseMenu(final Context context, final int resMenu) {
		return parseMenu(context, resMenu, false, null, null, null);
	}

	public static List<ListItem> parseMenu(final Context context, final int res, boolean isAction, Drawable icon, Drawable falseIcon,
			Drawable trueIcon) {
		XmlResourceParser parser;
		final List<ListItem> tempList = new ArrayList<ListItem>();
		try {
			parser = context.getResources().getXml(res);

			parser.next();

			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (!name.equalsIgnoreCase("item")) {
						continue;
					}
					boolean visible = parser.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "visible", true);
					if (!visible) {
						continue;
					}
					boolean enabled = parser.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true);

					// The id is expected as '@' followed by a number; anything else throws, and
					// the catch below ends parsing while keeping the items read so far.
					int id = Integer.parseInt(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id").substring(1));

					String title = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
					// A title of '@' plus digits is looked up as a string resource, and a title of
					// \@ stands for a literal @. A missing or empty title throws here and ends
					// parsing.
					if (title.charAt(0) == '@') {
						title = title.substring(1);
					} else if (title.equals("\\@")) {
						title = "@";
					}

					if (title.length() > 0 && TextUtils.isDigitsOnly(title)) {
						title = ResourceHelper.getText(CommonUtils.parseInt(title));
					}

					String tag = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
					String iconStr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "icon");

					// The caller's icon overrides every item's own; otherwise the icon attribute
					// is parsed as a resource number, the same way as the id.
					ListItem item = new ListItem(id, icon != null ? icon
							: iconStr != null ? Theme.getStatefulDrawable(Integer.parseInt(iconStr.substring(1))) : null, title, new Object[] { tag });
					item.enabled = enabled;
					item.checked = true;

					if (isAction) {
						if (res == R.menu.action_bar) {
							item.enabled = false;
						}

						switch (id) {
						case R.id.menu_charset:
						case R.id.menu_text_charset:
						case R.id.menu_undo_recycle:
						case R.id.menu_log_out:
						case R.id.menu_settings:
						case R.id.menu_execute:
						case R.id.menu_rewrite:
						case R.id.menu_repair:
						case R.id.menu_add_storage:
						case R.id.settings_about:
						case R.id.settings_buttons:
							item.enabled = false;
						default:
							break;
						}
					}

					tempList.add(item);
					break;
				case XmlPullParser.END_TAG:
				default:
					break;
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorException("XMLParser", e);
		}

		// list starts as a copy of every parsed item; items placed by the saved order are removed
		// from it, and what remains is appended afterwards.
		List<ListItem> list = new ArrayList<ListItem>(tempList);
		List<ListItem> result = new ArrayList<ListItem>();

		// Each saved entry names an index into the parsed items; out-of-range indexes are skipped,
		// and a repeated index adds the same item again.
		final String[] itemIds = (String[]) AppImpl.settings.getMenuOrders().get(res);

		if (itemIds != null) {
			int size = tempList.size();
			for (String xs : itemIds) {
				int x = CommonUtils.parseInt(xs);
				if (x < 0 || x >= size) {
					continue;
				}
				ListItem it = tempList.get(x);
				list.remove(it);

				if (it.id == R.id.menu_settings) {
					DebugLog.logDebugTag("XMLParser", "");
				}

				// An entry longer than one character that starts with '0' is flagged. Outside
				// action mode a flagged item is kept only if it is the settings item; otherwise it
				// is dropped entirely, since it was already removed from list.
				boolean showExec = xs.length() > 1 && xs.charAt(0) == '0';
				if (!showExec || isAction || it.id == R.id.menu_settings) {
					it.setData(x, showExec);
					// Disabled items lose their icon; enabled ones get trueIcon when flagged and
					// falseIcon otherwise.
					it.icon = !it.enabled ? null : showExec ? trueIcon : falseIcon;
					result.add(it);
				}
			}
		}

		for (ListItem ai : list) {
			ai.setData(result.size(), false);
			ai.icon = !ai.enabled ? null : falseIcon;
			result.add(ai);
		}
		return result;
	}

	public static Document parseXml(final InputStream xml) {
		Document doc = null;
		BufferedReader reader = null;
		try {
			InputSource source;
			// An InputStreamReader without a charset decodes with the platform default, and
			// because the parser receives characters, the document's own encoding declaration does
			// not govern the bytes.
			reader = new BufferedReader(new InputStreamReader(xml));
			source = new InputSource();
			source.setCharacterStream(reader);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// Turning off external general and parameter entities stops the parser from
				// loading outside resources.
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// not every parser supports these features
			}
			doc = factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			DebugLog.logErrorException("XMLParser", e);
			// The original exception, checked or not, escapes unchanged after logging; the reader
			// and the stream are closed either way.
			throw XmlUtils.<RuntimeException>sneakyThrow(e);
		} finally {
			CommonUtils.closeQuietly(reader);
			CommonUtils.closeQuietly(xml);
		}
		return doc;
	}

	public static String getChildText(Element element, String name) {
		return getElementText(getChild(element, name));
	}

	/**
	 * Searches direct children only; the first element whose full name, or the part after its
	 * first colon, equals name ignoring case is returned, so "dc:Title" matches "title".
	 */
	public static Element getChild(Element element, String name) {
		NodeList list = element.getChildNodes();
		int len = list.getLength();
		for (int i = 0; i < len; i++) {
			Node item = list.item(i);
			if (item instanceof Element) {
				String tagname = item.getNodeName();
				if (tagname.equalsIgnoreCase(name)) {
					return (Element) item;
				}

				int index = tagname.indexOf(":");
				if (index >= 0) {
					tagname = tagname.substring(index + 1);
				}

				if (tagname.equalsIgnoreCase(name)) {
					return (Element) item;
				}
			}
		}
		return null;
	}

	public static List<Element> getChildren(Element element, String name) {
		List<Element> ret = new ArrayList<Element>();
		NodeList list = element.getChildNodes();
		int len = list.getLength();
		for (int i = 0; i < len; i++) {
			Node item = list.item(i);

			if (item instanceof Element) {
				String tagname = item.getNodeName();

				if (tagname.equalsIgnoreCase(name)) {
					ret.add((Element) item);
					continue;
				}

				int index = tagname.indexOf(":");
				if (index >= 0) {
					tagname = tagname.substring(index + 1);
				}

				if (tagname.equalsIgnoreCase(name)) {
					ret.add((Element) item);
				}
			}
		}
		return ret;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// checked exception is thrown as is; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
