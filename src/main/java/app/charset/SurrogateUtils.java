/*
 * Surrogate helpers for the encoders: a range test, and mutable state whose pair flag sets the
 * length of an unmappable result.
 */
package app.charset;

import java.nio.charset.CoderResult;

public final class SurrogateUtils {
    public static boolean isSurrogate(char c) {
        // True for both high and low surrogate halves.
        return c >= '\ud800' && c <= '\udfff';
    }

    public static final class SurrogateState {
        int codePoint;
        boolean isPair;
        CoderResult pendingResult = CoderResult.UNDERFLOW;

        public final CoderResult unmappableResult() {
            return CoderResult.unmappableForLength(this.isPair ? 2 : 1);
        }
    }
}
