package syntax;

import app.util.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits source text into colored runs for the code editor. The language comes from the
 * "highlight as" type (a file extension or a language name) or, for markup, from the first
 * characters of the text. Styles index the colors handed in: keyword, comment, string, symbol,
 * attribute, attribute value.
 */
public final class StyleSpans {
	public static final int KEYWORD = 0;
	public static final int COMMENT = 1;
	public static final int STRING = 2;
	public static final int SYMBOL = 3;
	public static final int ATTR = 4;
	public static final int ATTR_VALUE = 5;

	private static final String C_KEYWORDS = "abstract|as|async|auto|await|bool|boolean|break|byte|case|catch|char|class|const|continue|def|default|delete|do|double|else|enum|export|extends|extern|false|final|finally|float|for|foreach|fun|function|goto|if|implements|import|in|include|inline|instanceof|int|interface|internal|is|let|long|namespace|new|null|object|override|package|private|protected|public|readonly|register|return|short|signed|sizeof|static|struct|super|switch|synchronized|template|this|throw|throws|true|try|typedef|typeof|union|unsigned|using|val|var|virtual|void|volatile|when|while|yield";
	private static final String SCRIPT_KEYWORDS = "and|as|begin|break|case|class|continue|def|del|do|done|elif|else|elsif|end|esac|except|export|fi|finally|for|from|function|global|if|import|in|is|lambda|local|module|next|nil|None|not|or|pass|raise|require|rescue|return|self|then|True|False|try|unless|until|while|with|yield";
	private static final String SQL_KEYWORDS = "(?i:add|all|alter|and|as|asc|begin|between|by|case|commit|create|default|delete|desc|distinct|drop|else|end|exists|foreign|from|group|having|in|index|inner|insert|integer|into|is|join|key|left|like|limit|not|null|on|or|order|outer|primary|real|references|right|rollback|select|set|table|text|then|trigger|union|unique|update|values|view|when|where)";

	private static final Pattern C_LIKE = Pattern.compile(
			"(//[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|$))|(\"(?:[^\"\\\\\\n]|\\\\.)*\"?|'(?:[^'\\\\\\n]|\\\\.)*'?|`[^`]*`?)|\\b(" + C_KEYWORDS + ")\\b|([{}()\\[\\];,.:?!=<>+\\-*/%&|^~@#]+)");
	private static final Pattern SCRIPT = Pattern.compile(
			"(#[^\\n]*)|(\"(?:[^\"\\\\\\n]|\\\\.)*\"?|'(?:[^'\\\\\\n]|\\\\.)*'?)|\\b(" + SCRIPT_KEYWORDS + ")\\b|([{}()\\[\\];,.:=<>+\\-*/%&|^~$@!]+)");
	private static final Pattern SQL = Pattern.compile(
			"(--[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|$))|('(?:[^']|'')*'?|\"[^\"]*\"?)|\\b(" + SQL_KEYWORDS + ")\\b|([(),;.=<>+\\-*/%]+)");
	private static final Pattern PROPERTIES = Pattern.compile(
			"(^[ \\t]*[#;!][^\\n]*)|(^[ \\t]*\\[[^\\]\\n]*\\])|(^[ \\t]*[^=:\\s#;!][^=:\\n]*?(?=[ \\t]*[=:]))|((?<=[=:])[^\\n]*)", Pattern.MULTILINE);
	private static final Pattern MARKUP = Pattern.compile(
			"(<!--[\\s\\S]*?(?:-->|$))|(<[!?][^>]*>?)|(</?[\\w:.-]+|/?>)|([\\w:.-]+)(?=\\s*=)|(\"[^\"]*\"?|'[^']*'?)|(&#?\\w+;)");

	/** One colored run, in offsets of the whole text. */
	public final class StyleRun {
		public final int style;
		public final int start;
		public final int end;
		public final int color;

		public StyleRun(int style, int start, int end) {
			this.style = style;
			this.start = start;
			this.end = end;
			this.color = colors[style];
		}
	}

	/** The text is markup: runs are re-parsed between tag bounds and '>' opens a block. */
	public final boolean markup;
	/** A line ending with this character opens an indented block; -1 for none. */
	public final int blockEnd;
	private final int[] colors;
	private final int family;
	private Matcher matcher;

	public StyleSpans(String type, String sample, int[] colors) {
		this.colors = colors;
		String t = type == null ? "" : type.toLowerCase(Locale.US);
		int dot = t.lastIndexOf('.');
		if (dot >= 0) {
			t = t.substring(dot + 1);
		}
		String head = sample == null ? "" : sample.trim();
		if (t.matches("html?|xhtml|xml|svg|xsl|xslt|plist|rss|atom|jsp|aspx?|vue|mht|opf|ncx|kml|gpx") || head.startsWith("<?xml")
				|| head.regionMatches(true, 0, "<!doctype html", 0, 14) || head.regionMatches(true, 0, "<html", 0, 5)) {
			family = 4;
		} else if (t.matches("sql")) {
			family = 2;
		} else if (t.matches("properties|prop|ini|cfg|conf|inf|toml|env")) {
			family = 3;
		} else if (t.matches("sh|bash|zsh|py|pyw|rb|pl|pm|r|mk|makefile|cmake|yml|yaml|dockerfile|gitignore") || head.startsWith("#!")) {
			family = 1;
		} else {
			family = 0;
		}
		markup = family == 4;
		blockEnd = family == 4 ? '>' : family == 0 ? '{' : family == 1 && t.matches("py|pyw") ? ':' : -1;
		Pattern pattern = family == 4 ? MARKUP : family == 3 ? PROPERTIES : family == 2 ? SQL : family == 1 ? SCRIPT : C_LIKE;
		matcher = pattern.matcher("");
	}

	public void release() {
		matcher = null;
	}

	/**
	 * The runs of text, whose first character is at offset in the whole text, in order. Stops with
	 * InterruptedException once abortChecker is cancelled.
	 */
	public synchronized List<StyleRun> parse(String text, int offset, WorkerThread abortChecker) throws InterruptedException {
		List<StyleRun> runs = new ArrayList<>();
		if (matcher == null) {
			return runs;
		}
		Matcher m = matcher.reset(text);
		while (m.find()) {
			if (abortChecker != null && abortChecker.cancelled) {
				throw new InterruptedException();
			}
			int style = styleOf(m);
			if (style >= 0 && m.end() > m.start()) {
				runs.add(new StyleRun(style, offset + m.start(), offset + m.end()));
			}
		}
		return runs;
	}

	private int styleOf(Matcher m) {
		switch (family) {
		case 4:
			return m.group(1) != null ? COMMENT : m.group(2) != null ? SYMBOL : m.group(3) != null ? KEYWORD
					: m.group(4) != null ? ATTR : m.group(5) != null ? ATTR_VALUE : m.group(6) != null ? SYMBOL : -1;
		case 3:
			return m.group(1) != null ? COMMENT : m.group(2) != null ? KEYWORD : m.group(3) != null ? ATTR
					: m.group(4) != null ? ATTR_VALUE : -1;
		default:
			return m.group(1) != null ? COMMENT : m.group(2) != null ? STRING : m.group(3) != null ? KEYWORD
					: m.group(4) != null ? SYMBOL : -1;
		}
	}
}
