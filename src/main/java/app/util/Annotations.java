package app.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Syntax highlighting rules of the text editor.
 * <p>
 * A syntax is a list of the file extensions it applies to (Marker), and each syntax highlights
 * with its own set of patterns (see HighlightRunnable). The editor colours a match by which named
 * pattern (CLASS, STRING, COMMENT...) found it. The chosen syntax is stored by its name, the list's
 * toString(); NONE turns highlighting off and AUTO picks the syntax by the file's extension.
 */
public final class Annotations {

	/**
	 * Marks a field that may hold null.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE })
	public @interface Nullable {
	}

	private static final int M = Pattern.MULTILINE;

	// Every syntax
	public static final Pattern HYPERLINKS = Pattern.compile("\\b(?:https?|ftp)://[^\\s\"'<>()]+");
	public static final Pattern STRING = Pattern.compile("\"(?:[^\"\\\\\\n]|\\\\.)*\"");
	// C-like languages
	public static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*[\\s\\S]*?\\*/");
	public static final Pattern COMMENT = Pattern.compile("//.*$", M);
	public static final Pattern HEADER_COMMENT = Pattern.compile("/\\*[\\s\\S]*?\\*/");
	public static final Pattern EXPRESSIONS = Pattern.compile("\\b(?:abstract|boolean|break|byte|case|catch|char|class|continue|default|do|double|else|enum|extends|false|final|finally|float|for|if|implements|import|instanceof|int|interface|long|new|null|package|private|protected|public|return|short|static|super|switch|synchronized|this|throw|throws|true|try|void|volatile|while)\\b");
	public static final Pattern INCLUDES = Pattern.compile("^\\s*#\\s*\\w+.*$", M);
	public static final Pattern NAMESPACE = Pattern.compile("\\b(?:using|namespace|class|struct|interface|public|private|protected|internal|static|void|var|new|return|if|else|for|foreach|while|true|false|null)\\b");
	public static final Pattern LOCAL_VARS = Pattern.compile("\\b(?:var|let|const|function|return|if|else|for|while|do|switch|case|break|continue|new|this|typeof|instanceof|true|false|null|undefined)\\b");
	public static final Pattern FIELDS = Pattern.compile("\\$\\w+");
	public static final Pattern SQL_ATTRIB = Pattern.compile("(?i)\\b(?:select|from|where|insert|into|values|update|set|delete|create|drop|alter|table|index|view|and|or|not|null|join|left|right|inner|outer|on|group|order|by|having|as|primary|key|integer|text|real|blob)\\b");
	// Markup
	public static final Pattern TAG_ATTRIB = Pattern.compile("</?[\\w:.-]+|/?>");
	public static final Pattern ATTRIB = Pattern.compile("\\b[\\w:.-]+(?=\\s*=)");
	public static final Pattern ATTR_VALUE = Pattern.compile("\"[^\"]*\"|'[^']*'");
	public static final Pattern CLOSED_COMMENT = Pattern.compile("<!--[\\s\\S]*?-->");
	public static final Pattern ENTITY = Pattern.compile("&#?\\w+;");
	public static final Pattern PREPROC_ATTRIB = Pattern.compile("<\\?[\\s\\S]*?\\?>|<![A-Z][^>]*>");
	// Style sheets
	public static final Pattern CLASS = Pattern.compile("[.#]?[\\w-]+(?=[^{}]*\\{)");
	public static final Pattern ALT = Pattern.compile("[\\w-]+(?=\\s*:)");
	public static final Pattern METHOD = Pattern.compile("\\b[\\w-]+(?=\\()");
	// Settings files
	public static final Pattern ALT_COMMENT = Pattern.compile("^\\s*[;#].*$", M);
	public static final Pattern PROPERTIES = Pattern.compile("^\\s*[^=:;#\\s][^=:]*(?=[=:])", M);
	// Scripts
	public static final Pattern INDENT = Pattern.compile("\\b(?:def|class|import|from|as|if|elif|else|for|while|in|return|try|except|finally|with|lambda|pass|break|continue|and|or|not|None|True|False|then|fi|do|done|case|esac|function|echo|export|local)\\b");
	public static final Pattern CHAR = Pattern.compile("'(?:[^'\\\\\\n]|\\\\.)*'");
	public static final Pattern UI_NAMES = Pattern.compile("\\b(?:and|break|do|else|elseif|end|false|for|function|goto|if|in|local|nil|not|or|repeat|return|then|true|until|while)\\b");

	public static final Pattern PATTERN_Y = HYPERLINKS;
	public static final Pattern PATTERN_C = STRING;
	public static final Pattern PATTERN_B = BLOCK_COMMENT;
	public static final Pattern PATTERN_N = COMMENT;
	public static final Pattern PATTERN_P = HEADER_COMMENT;
	public static final Pattern PATTERN_Q = EXPRESSIONS;
	public static final Pattern PATTERN_U = INCLUDES;
	public static final Pattern PATTERN_V = NAMESPACE;
	public static final Pattern PATTERN_W = LOCAL_VARS;
	public static final Pattern PATTERN_X = FIELDS;
	public static final Pattern PATTERN_T = SQL_ATTRIB;
	public static final Pattern PATTERN_H = TAG_ATTRIB;
	public static final Pattern PATTERN_E = ATTRIB;
	public static final Pattern PATTERN_D = ATTR_VALUE;
	public static final Pattern PATTERN_F = CLOSED_COMMENT;
	public static final Pattern PATTERN_G = ENTITY;
	public static final Pattern PATTERN_I = PREPROC_ATTRIB;
	public static final Pattern PATTERN_J = CLASS;
	public static final Pattern PATTERN_K = ALT;
	public static final Pattern PATTERN_L = METHOD;
	public static final Pattern PATTERN_A5 = ALT_COMMENT;
	public static final Pattern PATTERN_O = PROPERTIES;
	public static final Pattern PATTERN_S = INDENT;
	public static final Pattern PATTERN_M = CHAR;
	public static final Pattern PATTERN_R = UI_NAMES;

	/**
	 * The syntaxes, each the list of extensions it is used for, named by its toString(). They are
	 * told apart by identity.
	 */
	public static final class Marker {
		public static final List<String> NONE = new Syntax("None");
		public static final List<String> AUTO = new Syntax("Auto");
		public static final List<String> H = new Syntax("HTML / XML", "html", "htm", "xhtml", "xml", "svg", "plist", "xsl", "rss", "mht", "jsp", "asp", "aspx");
		public static final List<String> G = new Syntax("CSS", "css", "scss", "less");
		public static final List<String> D = new Syntax("Java", "java", "kt", "groovy", "scala");
		public static final List<String> E = new Syntax("C / C++", "c", "h", "cpp", "cc", "cxx", "hpp", "m", "mm");
		public static final List<String> C = new Syntax("C#", "cs");
		public static final List<String> I = new Syntax("JavaScript", "js", "json", "ts");
		public static final List<String> K = new Syntax("PHP / Perl", "php", "pl", "pm");
		public static final List<String> M = new Syntax("SQL", "sql");
		public static final List<String> J = new Syntax("INI / Properties", "ini", "cfg", "conf", "properties", "prop", "inf", "reg");
		public static final List<String> L = new Syntax("Python / Shell", "py", "sh", "bash", "rb");
		public static final List<String> F = new Syntax("Lua", "lua");
	}

	private static final List<List<String>> ALL = Collections.unmodifiableList(Arrays.asList(Marker.NONE, Marker.AUTO, Marker.H, Marker.G,
			Marker.D, Marker.E, Marker.C, Marker.I, Marker.K, Marker.M, Marker.J, Marker.L, Marker.F));

	/**
	 * A read-only list of extensions whose toString() is the syntax name.
	 */
	private static final class Syntax extends AbstractList<String> {
		private final String name;
		private final String[] extensions;

		Syntax(String name, String... extensions) {
			this.name = name;
			this.extensions = extensions;
		}

		@Override
		public String get(int index) {
			return extensions[index];
		}

		@Override
		public int size() {
			return extensions.length;
		}

		@Override
		public boolean equals(Object o) {
			return o == this;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Every syntax, NONE and AUTO first.
	 */
	public static List<List<String>> all() {
		return ALL;
	}

	/**
	 * The syntax's position in all(), which the highlight dialog uses as item id; -1 for a list
	 * that is no syntax.
	 */
	public static int nameOf(List<String> syntax) {
		for (int i = 0; i < ALL.size(); i++) {
			if (ALL.get(i) == syntax) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The syntax stored as text by its toString(); AUTO for anything unknown.
	 */
	public static List<String> parse(String stored) {
		for (List<String> syntax : ALL) {
			if (syntax.toString().equals(stored)) {
				return syntax;
			}
		}
		return Marker.AUTO;
	}

	/**
	 * The syntax of a file by its extension (the text after the last dot of the last name part);
	 * an empty list, which highlights only strings, comments and links, when none matches.
	 */
	public static List<String> forFile(String... nameParts) {
		if (nameParts == null || nameParts.length == 0 || nameParts[nameParts.length - 1] == null) {
			return Collections.emptyList();
		}
		String name = nameParts[nameParts.length - 1];
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		for (List<String> syntax : ALL) {
			if (syntax != Marker.NONE && syntax != Marker.AUTO && syntax.contains(ext)) {
				return syntax;
			}
		}
		return Collections.emptyList();
	}
}
