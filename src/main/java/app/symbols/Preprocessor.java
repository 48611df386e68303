package app.symbols;

final class Preprocessor {
    
    int sourceLength;
    
    byte[] source;
    
    int outputLength;
    
    byte[] output;
    
    Preprocessor (SymbolTable symbols) {
        this.symbols = symbols;
        identifier = new Identifier();
    }
    
    /**
     * Counting starts at 1 and lineBegin makes a "\r\n" or "\n\r" pair count as one break, while
     * "\r\n\r\n" counts as two. Example: "a\r\nb" with end 4 gives 2.
     */
    final int countLines (int end) {
        int lines = 1;
        boolean lineBegin = true;
        for (int i = 0; i < end; i++) {
            if (source[i] == '\n' && !(i > 0 && source[i - 1] == '\r' && lineBegin)) { lines++; lineBegin = true; }
            else if (source[i] == '\r' && !(i > 0 && source[i - 1] == '\n' && lineBegin)) { lines++; lineBegin = true; }
            else lineBegin = false;
        }
        return lines;
    }

    /**
     * Returns a space followed by the line holding pos, from the start of that line through the
     * byte at pos, or up to pos when pos is at the end of the source.
     */
    final String lineContext (int pos) {
        int p = pos;
        while (p > 0 && source[p - 1] != '\n' && source[p - 1] != '\r') p--;
        return " " + new String(source, p, pos - p + (pos < sourceLength ? 1 : 0));
    }
    
    /**
     * The array grows only when the request exceeds its length, and all old bytes are kept; the
     * new size comes from IntMath applied to the request plus 32768 and to 65536.
     */
    final void ensureSourceCapacity (int size) {
        int required = IntMath.atLeastOne(size);
        if (source == null || required > source.length) {
            byte[] grown = new byte[IntMath.roundUp(required + 32768, 65536)];
            if (source != null) System.arraycopy(source, 0, grown, 0, source.length);
            source = grown;
        }
    }
    
    final void ensureOutputCapacity (int size) {
        int required = IntMath.atLeastOne(size);
        if (output == null || required > output.length) {
            byte[] grown = new byte[IntMath.roundUp(required + 32768, 65536)];
            // Only the outputLength bytes written so far are carried over.
            if (output != null) System.arraycopy(output, 0, grown, 0, outputLength);
            output = grown;
        }
    }
    
    /**
     * emit grows output as needed, so callers never check capacity; with the flag false nothing is
     * written, which is how parsers consume text silently.
     */
    final void emit (boolean emit, byte c) {
        if (!emit) return;
        ensureOutputCapacity(outputLength + 1);
        output[outputLength++] = c;
    }
    
    final void emit (boolean emit, byte[] s, int from, int to) {
        if (!emit) return;
        ensureOutputCapacity(outputLength + to - from);
        System.arraycopy(s, from, output, outputLength, to - from);
        outputLength += to - from;
    }
    
    // main pass; with clearComments set, comments are stripped from the output afterwards
    
    final int process (int p, boolean clearComments) throws Exception {
        // begin marks where this call's output starts, so the stripping pass rewrites only what
        // this call produced.
        final int begin = outputLength;
        int pos = p;
        // Parses elements until one consumes nothing. Elements always emit here; clearComments
        // only selects the stripping pass.
        do {
            p = pos;
        } while ((pos = parseElement(p, true)) > p);
        
        // Stripping compacts output in place, which works because the write index outputLength
        // never passes the read index i. A block comment disappears together with its line breaks,
        // while a line comment keeps the break that ends it.
        if (clearComments == true) {
            final int preLevel = 0;
            final int blockCommentLevel = 1;
            final int lineCommentLevel = 2;
            final int literalLevel = 3;
            int level = preLevel;
            byte quote = 0;
            int end = outputLength;
            outputLength = begin;
            for (int i = outputLength; i < end; i++) {
                switch (level) {
                case preLevel:
                    if (startsWith(output, i, end, "/*")) { level = blockCommentLevel; }
                    else if (startsWith(output, i, end, "//")) { level = lineCommentLevel; }
                    else {
                        // A string or char literal is copied whole, so "//" or "/*" inside it stays.
                        if (output[i] == '\"' || output[i] == '\'') { quote = output[i]; level = literalLevel; }
                        output[outputLength++] = output[i];
                    }
                    break;
                case literalLevel:
                    // The parser has closed every literal, so a backslash always has a byte after it.
                    if (output[i] == '\\') output[outputLength++] = output[i++];
                    else if (output[i] == quote) level = preLevel;
                    output[outputLength++] = output[i];
                    break;
                case blockCommentLevel:
                    // i is moved onto the '/' so that the loop's i++ steps past it.
                    if (startsWith(output, i, end, "*/")) { level = preLevel; i += "*/".length() - 1; }
                    break;
                case lineCommentLevel:
                    if (output[i] == '\n' || output[i] == '\r') { output[outputLength++] = output[i]; level = preLevel; }
                    break;
                }
            }
        }
        return p;
    }
    
    // expression parsing helpers
    
    private int matchChar (int p, boolean emit, byte c) {
        if (p < sourceLength && source[p] == c) { emit(emit, c); return p + 1; }
        else return p;
    }
    
    /**
     * Compares bytes of s from p with the ASCII text t, never reading at or past n.
     */
    private boolean startsWith (byte[] s, int p, int n, String t) {
        int pn; if ((pn = p + t.length()) > n) return false;
        for (int i = p; i < pn; i++) if (s[i] != (byte) t.charAt(i - p)) return false;
        return true;
    }
    
    private int matchString (int p, boolean emit, String s) {
        int pn; if ((pn = p + s.length()) > sourceLength) return p;
        for (int i = p; i < pn; i++) if (source[i] != (byte) s.charAt(i - p)) return p;
        emit(emit, source, p, pn); return pn;
    }
    
    // expression parsing
    
    private int parseElement (int p, boolean emit) throws Exception {
        int n;
        if ((n = parseStringLiteral(p, emit)) > p) return n;
        if ((n = parseCharLiteral(p, emit)) > p) return n;
        if ((n = parseSourceInstruction(p, emit)) > p) return n;
        if ((n = parseBlockComment(p, emit)) > p) return n;
        if ((n = parseLineComment(p, emit)) > p) return n;
        if (p < sourceLength) { emit(emit, source[p]); return p + 1; }
        else return p;
    }
    
    private int parseStringLiteral (int p, boolean emit) throws Exception {
        int n;
        // After the opening quote, escaped backslashes and escaped quotes are taken as pairs, so
        // "a\"b" does not end at its inner quote. Any other byte is copied, and a line break or
        // the end of the source throws.
        if ((n = matchChar(p, emit, (byte) '\"')) <= p) return n;
        while (true) {
            if ((n = matchString(p = n, emit, "\\\\")) > p) continue;
            if ((n = matchString(p, emit, "\\\"")) > p) continue;
            if ((n = matchChar(p, emit, (byte) '\"')) > p) return n;
            if (p < sourceLength && !(source[p] == '\n' || source[p] == '\r')) { emit(emit, source[p]); n = p + 1; }
            else throw new SourceException("unclosed string literal, \" expected", this, p);
        }
    }
    
    private int parseCharLiteral (int p, boolean emit) throws Exception {
        int n;
        if ((n = matchChar(p, emit, (byte) '\'')) <= p) return n;
        while (true) {
            if ((n = matchString(p = n, emit, "\\\\")) > p) continue;
            if ((n = matchString(p, emit, "\\\'")) > p) continue;
            if ((n = matchChar(p, emit, (byte) '\'')) > p) return n;
            if (p < sourceLength && !(source[p] == '\n' || source[p] == '\r')) { emit(emit, source[p]); n = p + 1; }
            else throw new SourceException("unclosed char literal, \' expected", this, p);
        }
    }
    
    private int parseBlockComment (int p, boolean emit) throws Exception {
        int n;
        if ((n = matchOpenComment(p, emit)) <= p) return n;
        while (true) {
            if ((n = matchCloseComment(p = n, emit)) > p) return n;
            if (p < sourceLength) { emit(emit, source[p]); n = p + 1; }
            else throw new SourceException("unclosed block comment, */ expected ", this, p);
        }
    }
    
    private int matchOpenComment (int p, boolean emit) throws Exception {
        return matchString(p, emit, "/*");
    }
    
    private int retreatOpenComment (int p, boolean emit) throws Exception {
        if (emit) outputLength -= "/*".length(); return p - "/*".length();
    }
    
    private int matchCloseComment (int p, boolean emit) throws Exception {
        return matchString(p, emit, "*/");
    }
    
    private int parseLineComment (int p, boolean emit) throws Exception {
        int n;
        if ((n = matchString(p, emit, "//")) <= p) return n;
        p = n;
        while (p < sourceLength && !(source[p] == '\n' || source[p] == '\r')) { emit(emit, source[p]); p++; }
        return p;
    }
    
    private int parseSourceInstruction (int p, boolean emit) throws Exception {
        int n;
        if ((n = matchInstructionOpen(p, emit)) <= p) return n;
        if ((n = parseInstruction(n, emit, true)) <= p + "/*".length()) { retreatInstructionOpen(n, emit); return p; }
        p += "/*".length();
        do {
            if ((n = matchInstructionClose(p = n, emit)) > p) return n;
        } while ((n = parseInstruction(p, emit, false)) > p);
        throw new SourceException("unknown source instruction, */ expected", this, p);
    }
    
    private int matchInstructionOpen (int p, boolean emit) throws Exception {
        return matchOpenComment(p, emit);
    }
    
    private int retreatInstructionOpen (int p, boolean emit) throws Exception {
        return retreatOpenComment(p, emit);
    }
    
    private int matchInstructionClose (int p, boolean emit) throws Exception {
        return matchCloseComment(p, emit);
    }
    
    private int parseInstruction (int p, boolean emit, boolean verify) throws Exception {
        int n;
        if ((n = parseInstructionPrefix(p, emit)) > p) return n;
        if ((n = parseDeclare(p, emit, false, false)) > p) return n;
        if ((n = parseCondition(p, emit)) > p) return n;
        if (verify && p < sourceLength && source[p] != '*' && source[p] > 32 && !(source[p] >= '0' && source[p] <= '9')
                  && !(source[p] >= 'A' && source[p] <= 'Z') && !(source[p] >= 'a' && source[p] <= 'z')) {
            throw new SourceException("reserved instruction " + (char) source[p], this, p);
        }
        return p;
    }
    
    private int parseInstructionPrefix (int p, boolean emit) throws Exception {
        int n;
        // '&' followed by optional spacing is an instruction with no other effect.
        if ((n = matchChar(p, emit, (byte) '&')) <= p) return n;
        return skipSpace(n, emit);
    }
    
    /**
     * Skips and emits spaces, tabs, line breaks and "/& ... &/" notes in any mix, and returns the
     * first position holding anything else.
     */
    private int skipSpace (int p, boolean emit) throws Exception {
        int n;
        while (true) {
            if ((n = parseInstructionComment(p, emit)) > p) { p = n; continue; }
            if ((n = matchChar(p, emit, (byte) ' ')) > p) { p = n; continue; }
            if ((n = matchChar(p, emit, (byte) '\n')) > p) { p = n; continue; }
            if ((n = matchChar(p, emit, (byte) '\r')) > p) { p = n; continue; }
            if ((n = matchChar(p, emit, (byte) '\t')) > p) { p = n; continue; }
            return p;
        }
    }
    
    private int parseInstructionComment (int p, boolean emit) throws Exception {
        int n;
        if ((n = matchString(p, emit, "/&")) <= p) return n;
        while (true) {
            if ((n = matchString(p = n, emit, "&/")) > p) return n;
            if (p < sourceLength && matchInstructionClose(p, emit) <= p) { emit(emit, source[p]); n = p + 1; }
            else throw new SourceException("unclosed instruction comment, &/ expected", this, p);
        }
    }
    
    private boolean declared;
    
    /**
     * "#name" declares and "#!name" undeclares, but only when cond is false and emit is set. With
     * cond and lookup, declared records whether the test holds: the name is found, or with "!"
     * the name is absent.
     */
    private int parseDeclare (int p, boolean emit, boolean cond, boolean lookup) throws Exception {
        int n;
        if ((n = matchChar(p, emit, (byte) '#')) <= p) return n;
        p = skipSpace(n, emit);
        boolean not = false;
        if ((n = matchChar(p, emit, (byte) '!')) > p) { not = true; p = skipSpace(n, emit); }
        if ((n = parseIdentifier(p, emit)) <= p) throw new SourceException("illegal declare, identifier expected", this, p);
        p = skipSpace(n, emit);
        // declared is reset on every call, so it stays false whenever no lookup ran.
        declared = false;
        // Example lookup: for "#!X" with X absent, declared = (true == true), which is true.
        if (emit == true) {
            // A copy is declared because identifier is a scratch object that the next
            // parseIdentifier overwrites.
            if (cond == false) {
                if (not == true) symbols.undeclare(identifier);
                else symbols.declare(new Identifier(identifier));
            }
            else if (lookup == true) declared = not == (symbols.find(identifier) == null);
        }
        return p;
    }
    
    private SymbolTable symbols;
    
    /**
     * Scratch holder for the last identifier parsed, shared by every call.
     */
    Identifier identifier;
    
    /**
     * Accepts segments separated by dots, each starting with a letter or '_'; a leading dot is
     * allowed. "a.b" and ".a" are stored in identifier with their dots, while "a." and "a..b"
     * throw. A name over 256 bytes fails in setFromBytes.
     */
    final int parseIdentifier (int begin, boolean emit) throws Exception {
        int n;
        int p;
        int pos = begin;
        do {
            if ((n = matchChar(p = pos, emit, (byte) '.')) > p) {
                p = n;
                pos = parseIdentifierTail(p, emit);
            }
            else if (p != begin) { identifier.setFromBytes(source, begin, p); return p; }
            else if ((pos = parseIdentifierTail(p, emit)) <= p) return pos;
        } while (pos > p);
        throw new SourceException("illegal identifier, valid identifier character expected", this, p);
    }
    
    private int matchLetter (int p, boolean emit) throws Exception {
        // Bytes 0x80 to 0xFF, which are negative as Java bytes, count as letters.
        if (p < sourceLength && (source[p] >= 'A' && source[p] <= 'Z'
             || source[p] >= 'a' && source[p] <= 'z' || source[p] < 0)) { emit(emit, source[p]); return p + 1; }
        else return p;
    }
    
    private int matchDigit (int p, boolean emit) throws Exception {
        if (p < sourceLength && (source[p] >= '0' && source[p] <= '9')) { emit(emit, source[p]); return p + 1; }
        else return p;
    }
    
    private int parseIdentifierTail (int p, boolean emit) throws Exception {
        int n;
        if ((n = matchLetter(p, emit)) <= p && (n = matchChar(p, emit, (byte) '_')) <= p) return n;
        p = n;
        do {
            if ((n = matchLetter(p = n, emit)) > p) continue;
            if ((n = matchDigit(p, emit)) > p) continue;
            if ((n = matchChar(p, emit, (byte) '_')) > p) continue;
        } while (n > p);
        return p;
    }
    
    private int parseEmbed (int p, boolean emit, boolean embeded) throws Exception {
        int n;
        if ((n = matchChar(p, emit, (byte) '$')) <= p) return n;
        if ((n = parseEmbedded(p = n, emit, embeded)) > p) return n;
        if ((n = parseUnembedded(p, emit, embeded)) > p) return n;
        throw new SourceException("illegal embed source, embed or unembed expected", this, p);
    }
    
    private int parseEmbedded (int p, boolean emit, boolean embeded) throws Exception {
        final int begin = p;
        int n;
        if ((n = matchInstructionClose(p, emit && !embeded)) <= p) return n;
        do {
            int open;
            if ((open = matchInstructionOpen(p = n, emit && !embeded)) > p) {
                if ((n = matchChar(open, emit && !embeded, (byte) '$')) > open) {
                    if (embeded == true) {
                        // Escaping can insert bytes, so n moves by as much as the range end grew.
                        n += convertEmbedMarkers(begin, open, true) - open;
                        if (emit == true) emit(true, source, begin, n);
                    }
                    return skipSpace(n, emit);
                }
                retreatInstructionOpen(open, emit && !embeded);
            }
        } while ((n = parseElement(p, emit && !embeded)) > p);
        throw new SourceException("illegal embed source unembeded, /*$ or source fragment expected", this, p);
    }
    
    private int parseUnembedded (int p, boolean emit, boolean embeded) throws Exception {
        final int begin = p;
        int n;
        while (true) {
            if ((n = matchChar(p, emit && embeded, (byte) '$')) > p) {
                if (emit && !embeded) {
                    convertEmbedMarkers(begin, p, false);
                    return parseEmbedded(begin, true, false);
                }
                else return skipSpace(n, emit);
            }
            if ((n = matchInstructionClose(p, emit && embeded)) <= p) n = matchCloseComment(p, emit && embeded);
            if (n > p || p >= sourceLength) throw new SourceException("illegal embed source embeded, $ expected", this, p);
            emit(emit && embeded, source[p]);
            p++;
        }
    }
    
    /**
     * End of the range being converted. The convert helpers move it as they insert or remove
     * bytes, and convertEmbedMarkers returns its final value.
     */
    private int limit;
    
    // escapes (or unescapes) '$' and comment close markers in embedded source between from and to
    private int convertEmbedMarkers (int from, int to, boolean escape) throws Exception {
        limit = to;
        for (int p = from; p < limit;) {
            int n;
            if ((n = convertDollar(p, escape)) > p) p = n;
            else if ((n = convertBlockMarker(p, escape)) > p) p = n;
            else if ((n = convertCommentMarker(p, escape)) > p) p = n;
            else p++;
        }
        return limit;
    }
    
    private int convertDollar (int p, boolean escape) throws Exception {
        int n;
        if (escape) {
            if ((n = p) < limit && source[n] == '`') {
                while (n < limit && source[n] == '`') n++;
                if (n > p) {
                    // Inserting one backtick after the run shifts the rest of the source right, so
                    // sourceLength and limit both grow by one.
                    ensureSourceCapacity(sourceLength + 1);
                    System.arraycopy(source, n, source, n + 1, sourceLength - n);
                    sourceLength++;
                    limit++;
                    source[n] = '`';
                    n++;
                }
                return n;
            }
            else if (source[p] == '$') { source[p] = '`'; return p + 1; }
            else return p;
        }
        else {
            // A lone backtick turns back into '$'. A longer run loses one backtick, and the rest
            // of the source shifts left.
            if ((n = p) < limit && source[n] == '`') {
                while (n < limit && source[n] == '`') n++;
                if (n == p + 1) source[p] = '$';
                else if (n > p) {
                    System.arraycopy(source, n, source, n - 1, sourceLength - n);
                    sourceLength--;
                    limit--;
                    return n - 1;
                }
                return n;
            }
            else return p;
        }
    }
    
    private int convertBlockMarker (int p, boolean escape) throws Exception {
        return convertCommentMarker(p, escape);
    }
    
    private int convertCommentMarker (int p, boolean escape) throws Exception {
        int n;
        if (escape) {
            if ((n = matchCloseComment(p, false)) > p) { source[n - 1] = '\\'; return n; }
            else if ((n = matchString(p, false, "*\\")) > p) {
                while (n < limit && source[n] == '\\') n++;
                ensureSourceCapacity(sourceLength + 1);
                System.arraycopy(source, n, source, n + 1, sourceLength - n);
                sourceLength++;
                limit++;
                source[n] = '\\';
                n++;
                return n;
            }
            else return p;
        }
        else {
            if ((n = matchString(p, false, "*\\")) > p) {
                int t = n;
                while (t < limit && source[t] == '\\') t++;
                if (t <= n) { source[n - 1] = '/'; return n; }
                System.arraycopy(source, t, source, t - 1, sourceLength - t);
                sourceLength--;
                limit--;
                return t - 1;
            }
            else return p;
        }
    }
    
    /**
     * After '?' comes a "#name" test or a parenthesised expression, then a then-part of
     * instructions and embeds, an optional ':' with an else-part, and a closing ';'.
     */
    private int parseCondition (int p, boolean emit) throws Exception {
        int n;
        if ((n = matchChar(p, emit, (byte) '?')) <= p) return n;
        p = skipSpace(n, emit);
        boolean holds = false;
        if ((n = parseDeclare(p, emit, true, true)) > p) {
            holds = declared;
            p = n;
        }
        else if ((n = parseBoolExpression(p, emit, true)) > p) {
            holds = boolResult;
            p = n;
        }
        else throw new SourceException("illegal condition, declare or bool expression expected", this, p);
        while (true) {
            // Instructions take effect only when the condition holds. Otherwise they are parsed
            // with output off and their raw text is copied instead, so their text reaches the
            // output either way.
            if ((n = parseInstruction(p, emit && holds, false)) > p) emit(emit && !holds, source, p, n);
            else if ((n = parseEmbed(p, emit, !holds || emit == false)) > p) { }
            else break;
            p = n;
        }
        if ((n = matchChar(p, emit, (byte) ';')) > p) return skipSpace(n, emit);
        if ((n = matchChar(p, emit, (byte) ':')) <= p) {
            throw new SourceException("illegal condition, instruction or embed source or : or ; expected", this, p);
        }
        p = skipSpace(n, emit);
        while (true) {
            // The else-part mirrors the then-part with holds inverted.
            if ((n = parseInstruction(p, emit && !holds, false)) > p) emit(emit && holds, source, p, n);
            else if ((n = parseEmbed(p, emit, holds || emit == false)) > p) { }
            else break;
            p = n;
        }
        if ((n = matchChar(p, emit, (byte) ';')) > p) return skipSpace(n, emit);
        else throw new SourceException("illegal condition, instruction or embed source or ; expected", this, p);
    }
    
    /**
     * Result of the last bool expression, term or factor, read by the caller right after that
     * parse returns.
     */
    private boolean boolResult;
    
    /**
     * Parses "(" terms joined by "||" ")" into boolResult. Once a term is true, later terms are
     * parsed with lookup off, which skips symbol lookups without changing the result; with "(#A ||
     * #B)" and A declared, B is never looked up.
     */
    private int parseBoolExpression (int p, boolean emit, boolean lookup) throws Exception {
        int n;
        if ((n = matchChar(p, emit, (byte) '(')) <= p) return n;
        boolean result = false;
        do {
            p = skipSpace(n, emit);
            if ((n = parseBoolTerm(p, emit, emit && lookup && !result)) <= p) {
                throw new SourceException("illegal bool expression, bool term expected", this, p);
            }
            result = result || boolResult;
            p = n;
            if ((n = matchChar(p, emit, (byte) ')')) > p) { boolResult = result; return skipSpace(n, emit); }
        } while ((n = matchString(p, emit, "||")) > p);
        throw new SourceException("illegal bool expression, || or ) expected", this, p);
    }
    
    /**
     * Parses factors joined by "&&". After a false factor, the remaining ones are parsed with
     * lookup off.
     */
    private int parseBoolTerm (int p, boolean emit, boolean lookup) throws Exception {
        int n;
        if ((n = parseBoolFactor(p, emit, emit && lookup)) <= p) return n;
        p = n;
        boolean result = boolResult;
        while (true) {
            if ((n = matchString(p, emit, "&&")) <= p) { boolResult = result; return n; }
            p = skipSpace(n, emit);
            if ((n = parseBoolFactor(p, emit, emit && lookup && result)) <= p) {
                throw new SourceException("illegal bool term, bool factor expected", this, p);
            }
            result = result && boolResult;
            p = n;
        }
    }
    
    /**
     * Each '!' toggles not, so "!!#X" equals "#X", and this combines with the "#!" form handled
     * inside parseDeclare. Without lookup, declared stays false, so the factor yields just not, a
     * value the short-circuited caller does not use.
     */
    private int parseBoolFactor (int p, boolean emit, boolean lookup) throws Exception {
        int n;
        boolean not = false;
        while (true) {
            if ((n = parseDeclare(p, emit, true, emit && lookup)) > p) { boolResult = not != declared; return n; }
            else if ((n = parseBoolExpression(p, emit, emit && lookup)) > p) { boolResult = not != boolResult; return n; }
            else if ((n = matchChar(p, emit, (byte) '!')) > p) { p = n; not = !not; p = skipSpace(p, emit); }
            else throw new SourceException("illegal bool factor, ! or declare expression or bool expression expected", this, p);
        }
    }
}
