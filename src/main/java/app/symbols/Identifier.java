/*
 * Holds a name of 1 to 256 bytes in a fixed buffer that is reused, compared byte by byte in
 * isSameAs and hashed with a cached value. Whenever the bytes change, the cached hash and the
 * printable text are cleared.
 */
package app.symbols;

import java.io.PrintStream;

final class Identifier {
    
    Identifier () {
    }
    
    Identifier (Identifier id) {
        copyFrom(id);
    }
    
    private byte[] chars = new byte[256];
    
    private int length;
    
    final Identifier copyFrom (Identifier id) {
        if (id == this) return this;
        length = id.length;
        if (!(length > 0 && length <= 256)) throw new IllegalArgumentException("identifier too short or too long");
        for (int i = 0; i < length; i++) chars[i] = id.chars[i];
        hash = 0;
        text = null;
        return this;
    }
    
    final Identifier setFromBytes (byte[] text, int from, int toExclude) throws Exception {
        if (!(from < toExclude && toExclude - from <= 256)) throw new IllegalArgumentException("identifier too short or too long");
        length = toExclude - from;
        for (int i = 0; i < length; i++) chars[i] = text[i + from];
        hash = 0;
        this.text = null;
        return this;
    }
    
    private int hash;
    
    /**
     * Each byte is XORed in after a left shift of 0, 8, 16 or 24 bits, chosen by its position
     * modulo 4; for "ab" that gives 0x61 ^ (0x62 << 8) = 0x6261. A zero result is stored as 1
     * because 0 marks a hash not yet computed.
     */
    public final int hashCode () {
        if (!(hash == 0)) return hash;
        for (int i = 0; i < length; i++) hash ^= chars[i] << ((i & 3) << 3);
        if (hash == 0) hash = 1;
        return hash;
    }
    
    final boolean isSameAs (Identifier id) {
        if (this == id) return true;
        if (length != id.length) return false;
        for (int i = 0; i < length; i++) if (chars[i] != id.chars[i]) return false;
        return true;
    }
    
    private String text;
    
    final void printTo (PrintStream out) {
        if (text == null) text = new String(chars, 0, length);
        out.print(text);
    }
}
