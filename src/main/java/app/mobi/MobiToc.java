package app.mobi;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapter titles of a Kindle book, one for each of its pages.
 */
public final class MobiToc {
    public final List<String> titles = new ArrayList<>();
}
