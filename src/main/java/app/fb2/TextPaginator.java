/*
 * Splits the text of an XML book into fixed-width lines and serves them a page at a time. The
 * constructor derives how many lines fit on a page and how many characters fit on a line from the
 * page size and font size. It then parses the stream, wraps every "p" element's text into lines,
 * and counts the pages. getPageText only slices the stored line list, so all the parsing is done
 * up front.
 */
package app.fb2;

import android.annotation.TargetApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@TargetApi(8)
public final class TextPaginator {
    public int fontSize;
    private int charsPerLine;
    public int pageCount;
    private int linesPerPage;
    private List<String> lines;
    private int pageHeight;
    private int pageWidth;

    public TextPaginator(InputStream input, int width, int height, int font) throws IOException, ParserConfigurationException, SAXException {
        this.pageHeight = height;
        this.pageWidth = width;
        this.fontSize = font;
        this.lines = new ArrayList();
        // Each line is taken to be 1.5 font sizes tall. For height 600 and font 20: 600 / 30 = 20
        // lines per page.
        this.linesPerPage = (int) (((float) this.pageHeight) / (((float) this.fontSize) * 1.5f));
        // The division is integer division, done before the multiply. For width 480 and font 20:
        // 480 / 20 = 24, then 24 * 1.5 = 36 characters per line.
        this.charsPerLine = (int) Math.floor((double) ((this.pageWidth / this.fontSize) * 1.5f));
        splitParagraphs(input);
    }

    private void splitParagraphs(InputStream input) throws IOException, ParserConfigurationException, SAXException {
        Element rootElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        NodeList paragraphs = rootElement.getElementsByTagName("p");
        List<String> paragraphList = new ArrayList();
        for (int i = 0; i < paragraphs.getLength(); i++) {
            paragraphList.add(paragraphs.item(i).getTextContent());
        }
        for (String paragraph : paragraphList) {
            // Spaces come back as separate tokens, so the spacing between words survives into the
            // lines.
            StringTokenizer words = new StringTokenizer(paragraph, " ", true);
            StringBuilder currentLine = new StringBuilder();
            while (words.hasMoreTokens()) {
                String currentWord = words.nextToken();
                currentLine.append(currentWord);
                // Once a token pushes the line to the limit, the token is taken back off, the line
                // is stored, and the token starts the next line.
                if (currentLine.length() >= this.charsPerLine) {
                    // lastIndexOf finds the occurrence just appended, because it is at the end of
                    // the builder.
                    currentLine.delete(currentLine.lastIndexOf(currentWord), currentLine.length());
                    this.lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                    currentLine.append(currentWord);
                }
            }
            // Flushes the paragraph's last partial line, so every paragraph starts on a fresh
            // line.
            if (currentLine.length() > 0) {
                this.lines.add(currentLine.toString());
            }
        }
        // Always adds one. For example, 40 lines at 20 per page gives 3 pages, and the last page
        // is empty.
        this.pageCount = (this.lines.size() / this.linesPerPage) + 1;
    }

    public final String getPageText(int pageIndex) {
        StringBuilder pageContent = new StringBuilder();
        // Page indexes start at 0. The loop stops at the end of the list, so the last page may be
        // short, and an index past the end returns an empty string.
        int lineIndex = pageIndex * this.linesPerPage;
        int linesAdded = 0;
        while (linesAdded < this.linesPerPage && lineIndex < this.lines.size()) {
            pageContent.append(this.lines.get(lineIndex));
            pageContent.append("\n");
            linesAdded++;
            lineIndex++;
        }
        return pageContent.toString();
    }
}
