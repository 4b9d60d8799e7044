/*
 * Parses a whole FB2 XML stream into a DOM tree and answers author and title queries from it.
 * parse is the only way to build an instance and returns null after logging when reading or
 * parsing fails. The getters search the whole tree on first use and cache the result in a field.
 */
package app.fb2;

import app.util.DebugLog;
import app.util.PathUtils;

import android.annotation.TargetApi;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@TargetApi(8)
public final class Fb2Info {
    private String authorName;
    private Element document;
    private String bookTitle;

    /**
     * Reads and parses the entire stream at once, keeping only the root element.
     */
    private Fb2Info(InputStream input) throws IOException, ParserConfigurationException, SAXException {
        this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
    }

    /**
     * Catches any Throwable, including parser errors, so callers must check for null instead of
     * handling exceptions.
     */
    public static Fb2Info parse(InputStream inputStream) {
        try {
            return new Fb2Info(inputStream);
        } catch (Throwable e) {
            DebugLog.logErrorTag("FB2", PathUtils.describeError(e));
        }
        return null;
    }

    public final String getAuthorName() {
        // Computed once. The first "first-name" and first "last-name" element anywhere in the
        // document are joined with a space, whichever section they sit in.
        if (this.authorName == null) {
            NodeList nodeList = this.document.getElementsByTagName("first-name");
            this.authorName = nodeList.getLength() > 0 ? nodeList.item(0).getTextContent() : null;
            this.authorName += " ";
            nodeList = this.document.getElementsByTagName("last-name");
            this.authorName += nodeList.getLength() > 0 ? nodeList.item(0).getTextContent() : null;
        }
        return this.authorName;
    }

    public final String getTitle() {
        if (this.bookTitle == null) {
            // Takes the first "book-title" element in document order. A book without one yields
            // null, and the search then runs again on every call.
            NodeList nodeList = this.document.getElementsByTagName("book-title");
            this.bookTitle = nodeList.getLength() > 0 ? nodeList.item(0).getTextContent() : null;
        }
        return this.bookTitle;
    }
}
