package com.fenbemex.stream.server.web.engine.http.core.content;

import java.util.regex.Pattern;

/**
 * Patterns for a Content-Disposition value such as {@code attachment; filename="a.txt"}: the
 * header gives the disposition type (group 1) and the parameter list (group 2, may be empty); the
 * parameter pattern finds each name (group 1) and value, quoted or not (group 2).
 */
public final class ContentDispositionPatterns {

	public static final Pattern HEADER_PATTERN = Pattern.compile("^\\s*([^;\\s]+)\\s*;?(.*)$", Pattern.DOTALL);

	public static final Pattern PARAMETER_PATTERN = Pattern.compile("\\s*([\\w*.-]+)\\s*=\\s*\"?([^\";]*)\"?");
}
