/*
 * Single-byte charset coders driven by lookup tables. The decoder maps each byte to one char
 * through a 256-entry table. The encoder maps each char back to one byte through a two-level page
 * table. Both treat U+FFFD from a table as "no mapping". Both use a fast path over backing arrays
 * when both buffers have one, and a get/put loop otherwise. Because the mapping is one-to-one, the
 * fast paths cap work at the output room up front. The encoder lazily creates a
 * SurrogateUtils.SurrogateState so lone surrogates come back as malformed and full pairs as
 * unmappable of length 2.
 */
package app.charset;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

final class CharsetCodecs {
    /**
     * The char table is indexed by byte value plus 128, so it needs at least 256 entries; an entry
     * of U+FFFD marks a byte with no char.
     */
    public static final class SingleByteDecoder extends CharsetDecoder {
        private final char[] charTable;
        private char replacementChar;

        public SingleByteDecoder(Charset charset, char[] byteMap) {
            super(charset, 1.0f, 1.0f);
            // The base constructor already calls implReplaceWith with its default before this
            // class's fields are set, so the default is assigned again here.
            replacementChar = '\ufffd';
            this.charTable = byteMap;
        }

        // signed byte value shifted into the 0..255 table range
        private char lookupChar(int byteValue) {
            // Byte 0x41 (65) reads index 193, and byte 0x80 arrives as -128 and reads index 0.
            return this.charTable[byteValue + 128];
        }

        /**
         * Runs when either buffer lacks an accessible array. bytesConsumed counts only bytes
         * actually written, and the finally block rewinds input to it. On an unmappable byte or
         * full output, the byte already read by get() therefore stays unconsumed for the caller.
         */
        private CoderResult decodeSlow(ByteBuffer input, CharBuffer output) {
            int bytesConsumed = input.position();
            try {
                while (input.hasRemaining()) {
                    char mapped = lookupChar(input.get());
                    if (mapped == '\ufffd') {
                        CoderResult unmappedError = CoderResult.unmappableForLength(1);
                        return unmappedError;
                    }
                    // Room is checked after the lookup, so an unmappable byte is reported even
                    // when output is already full.
                    if (!output.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    output.put(mapped);
                    bytesConsumed++;
                }
                return CoderResult.UNDERFLOW;
            } finally {
                ((Buffer) input).position(bytesConsumed);
            }
        }

        @Override
        protected final CoderResult decodeLoop(ByteBuffer input, CharBuffer output) {
            if (!input.hasArray() || !output.hasArray()) {
                return decodeSlow(input, output);
            }
            byte[] byteArray = input.array();
            // Array indices are buffer position and limit plus arrayOffset; they are converted
            // back to positions before every return.
            int inputIndex = input.arrayOffset() + input.position();
            int inputEnd = input.arrayOffset() + input.limit();
            char[] charArray = output.array();
            int outputIndex = output.arrayOffset() + output.position();
            int outputEnd = output.arrayOffset() + output.limit();

            CoderResult result = CoderResult.UNDERFLOW;
            // Each byte yields one char, so output room bounds the bytes that fit. With 10 bytes
            // left and room for 4 chars, inputEnd moves to 4 bytes ahead, and OVERFLOW is returned
            // after those 4 convert, unless an unmappable byte stops the loop first.
            int available = outputEnd - outputIndex;
            if (available < inputEnd - inputIndex) {
                inputEnd = inputIndex + available;
                result = CoderResult.OVERFLOW;
            }

            while (inputIndex < inputEnd) {
                int b = byteArray[inputIndex];
                char c = lookupChar(b);
                // Both positions are stored at the failing byte, so the length-1 error refers to
                // it and every char before it stays committed.
                if (c == '\ufffd') {
                    ((Buffer) input).position(inputIndex - input.arrayOffset());
                    ((Buffer) output).position(outputIndex - output.arrayOffset());
                    return CoderResult.unmappableForLength(1);
                }
                charArray[outputIndex] = c;
                inputIndex++;
                outputIndex++;
            }

            ((Buffer) input).position(inputIndex - input.arrayOffset());
            ((Buffer) output).position(outputIndex - output.arrayOffset());
            return result;
        }

        @Override
        protected final void implReplaceWith(String replacement) {
            // Only the first char of the replacement is kept.
            replacementChar = replacement.charAt(0);
        }
    }

    /**
     * pageIndex, indexed by a char's high byte, gives an offset into byteTable, to which the low
     * byte is added; a page offset of U+FFFD or a table entry of 65533 means the char has no byte.
     */
    public static final class SingleByteEncoder extends CharsetEncoder {
        private final char[] byteTable;
        private final char[] pageIndex;
        private byte replacement;
        private SurrogateUtils.SurrogateState surrogateState;

        public SingleByteEncoder(Charset charset, char[] byteMap, char[] pages) {
            super(charset, 1.0f, 1.0f);
            // 63 is '?', the same single byte the base constructor installs through
            // isLegalReplacement and implReplaceWith before this field exists.
            replacement = 63;
            this.byteTable = byteMap;
            this.pageIndex = pages;
        }

        // the high byte selects a page offset, the low byte the entry within it
        private int lookupByte(char c) {
            // For U+20AC, pageIndex[0x20] gives the page offset and byteTable[offset + 0xAC] the
            // byte; the mask keeps only the low 8 bits, and 65533 is U+FFFD widened to int.
            char pageOffset = pageIndex[c >> 8];
            if (pageOffset == '\ufffd') {
                return 65533;
            }
            return this.byteTable[pageOffset + (c & 'ÿ')];
        }

        /**
         * The finally block rewinds input to charsConsumed. Any char read by get() whose lookup
         * failed, including a low surrogate read as a pair partner, is therefore left unconsumed.
         */
        private CoderResult encodeSlow(CharBuffer input, ByteBuffer output) {
            int charsConsumed = input.position();
            try {
                while (input.hasRemaining()) {
                    char c = input.get();
                    int b = lookupByte(c);
                    if (b == 65533) {
                        // A non-surrogate without a byte is unmappable of length 1. Surrogates are
                        // classified first so that a whole pair is reported as one unmappable
                        // unit.
                        if (!SurrogateUtils.isSurrogate(c)) {
                            return CoderResult.unmappableForLength(1);
                        }
                        if (surrogateState == null) {
                            surrogateState = new SurrogateUtils.SurrogateState();
                        }
                        SurrogateUtils.SurrogateState state = surrogateState;
                        int codePoint = -1;
                        if (Character.isHighSurrogate(c)) {
                            // A high surrogate as the last char returns UNDERFLOW with it
                            // unconsumed so more input can complete it; a high followed by a
                            // non-low char is malformed of length 1.
                            if (!input.hasRemaining()) {
                                state.pendingResult = CoderResult.UNDERFLOW;
                            } else {
                                char low = input.get();
                                if (Character.isLowSurrogate(low)) {
                                    state.codePoint = Character.toCodePoint(c, low);
                                    state.isPair = true;
                                    state.pendingResult = null;
                                    codePoint = state.codePoint;
                                } else {
                                    state.pendingResult = CoderResult.malformedForLength(1);
                                }
                            }
                        } else if (!Character.isLowSurrogate(c)) {
                            state.codePoint = c;
                            state.isPair = false;
                            state.pendingResult = null;
                            codePoint = state.codePoint;
                        } else {
                            // A low surrogate with no high before it is malformed of length 1.
                            state.pendingResult = CoderResult.malformedForLength(1);
                        }
                        // codePoint stays -1 for malformed or incomplete input, which returns
                        // pendingResult; only a full pair reaches unmappableResult, which reports
                        // length 2.
                        if (codePoint < 0) {
                            return surrogateState.pendingResult;
                        }
                        return surrogateState.unmappableResult();
                    }
                    // As in the decoder, an unmappable char is reported before output room is
                    // checked.
                    if (!output.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    output.put((byte) b);
                    charsConsumed++;
                }
                return CoderResult.UNDERFLOW;
            } finally {
                ((Buffer) input).position(charsConsumed);
            }
        }

        @Override
        public final boolean canEncode(char c) {
            // Answers from the tables alone, without running an encode.
            return lookupByte(c) != 65533;
        }

        @Override
        protected final CoderResult encodeLoop(CharBuffer input, ByteBuffer output) {
            if (!input.hasArray() || !output.hasArray()) {
                return encodeSlow(input, output);
            }
            char[] charArray = input.array();
            int inputIndex = input.arrayOffset() + input.position();
            int inputEnd = input.arrayOffset() + input.limit();
            byte[] outputArray = output.array();
            int outputIndex = output.arrayOffset() + output.position();
            int outputEnd = output.arrayOffset() + output.limit();

            CoderResult result = CoderResult.UNDERFLOW;
            // Each char gives one byte, so the same output-room cap and OVERFLOW result as in
            // decodeLoop apply.
            int available = outputEnd - outputIndex;
            if (available < inputEnd - inputIndex) {
                inputEnd = inputIndex + available;
                result = CoderResult.OVERFLOW;
            }

            while (inputIndex < inputEnd) {
                char c = charArray[inputIndex];
                int b = lookupByte(c);
                if (b == 65533) {
                    CoderResult error;
                    if (SurrogateUtils.isSurrogate(c)) {
                        if (surrogateState == null) {
                            surrogateState = new SurrogateUtils.SurrogateState();
                        }
                        SurrogateUtils.SurrogateState state = surrogateState;
                        int codePoint = -1;
                        if (Character.isHighSurrogate(c)) {
                            // The pair is looked for up to the input limit, not inputEnd, which may
                            // have been cut for output room. A high surrogate as the last input char
                            // returns UNDERFLOW and is left unconsumed.
                            if (input.arrayOffset() + input.limit() - inputIndex < 2) {
                                state.pendingResult = CoderResult.UNDERFLOW;
                            } else {
                                // The partner is read by index without advancing, so on return the
                                // input position still points at the high surrogate.
                                char low = charArray[inputIndex + 1];
                                if (Character.isLowSurrogate(low)) {
                                    state.codePoint = Character.toCodePoint(c, low);
                                    state.isPair = true;
                                    state.pendingResult = null;
                                    codePoint = state.codePoint;
                                } else {
                                    state.pendingResult = CoderResult.malformedForLength(1);
                                }
                            }
                        } else if (!Character.isLowSurrogate(c)) {
                            state.codePoint = c;
                            state.isPair = false;
                            state.pendingResult = null;
                            codePoint = state.codePoint;
                        } else {
                            state.pendingResult = CoderResult.malformedForLength(1);
                        }
                        if (codePoint < 0) {
                            error = surrogateState.pendingResult;
                        } else {
                            error = surrogateState.unmappableResult();
                        }
                    } else {
                        // A non-surrogate char missing from the tables is unmappable of length 1.
                        error = CoderResult.unmappableForLength(1);
                    }
                    ((Buffer) input).position(inputIndex - input.arrayOffset());
                    ((Buffer) output).position(outputIndex - output.arrayOffset());
                    // Positions were saved at the failing char, with every byte before it
                    // committed.
                    return error;
                }
                outputArray[outputIndex] = (byte) b;
                inputIndex++;
                outputIndex++;
            }

            ((Buffer) input).position(inputIndex - input.arrayOffset());
            ((Buffer) output).position(outputIndex - output.arrayOffset());
            return result;
        }

        @Override
        protected final void implReplaceWith(byte[] replacement) {
            // Only the first byte of the replacement is kept.
            this.replacement = replacement[0];
        }

        @Override
        public final boolean isLegalReplacement(byte[] replacement) {
            // The single byte '?' is accepted directly, which lets the base constructor's default
            // pass. Any other replacement goes to the base check, which decodes it with a decoder
            // from this encoder's charset.
            return (replacement.length == 1 && replacement[0] == 63) || super.isLegalReplacement(replacement);
        }
    }
}
