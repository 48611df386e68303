package app.symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Rules that the jobs rest on and that a run of the program does not show on its own.
 */
public class RulesTest
{
    private static Identifier name(final String text) throws Exception
    {
        return new Identifier().setFromBytes(text.getBytes(), 0, text.length());
    }

    @Test
    public void symbolTableKeepsBucketChainsAndItsLimit() throws Exception
    {
        final SymbolTable table = new SymbolTable();
        // "xa", "xe" and "xi" hash into one bucket, so "xe" stands in the middle of its chain.
        table.declare(name("xa"));
        table.declare(name("xe"));
        table.declare(name("xi"));
        assertNotNull(table.undeclare(name("xe")));
        assertNull(table.find(name("xe")));
        assertNotNull(table.find(name("xa")));
        assertNotNull(table.find(name("xi")));
        assertNull(table.undeclare(name("xe")));

        table.reset();
        for (int i = 0; i <= SymbolTable.ENTRIES_MAX; ++i)
            table.declare(name("N" + i));
        assertNotNull(table.find(name("N" + (SymbolTable.ENTRIES_MAX - 1))));
        assertNull(table.find(name("N" + SymbolTable.ENTRIES_MAX)));
    }

    @Test
    public void countsLinesAcrossBreakPairs() throws Exception
    {
        // A CR LF or LF CR pair is one break, and a third break byte starts a new line.
        for (final String breaks : new String[] { "\r\n\r\n", "\n\r\n\r", "\n\n", "\r\r", "\n\r\n" })
        {
            final Preprocessor preprocessor = new Preprocessor(new SymbolTable());
            preprocessor.source = breaks.getBytes();
            preprocessor.sourceLength = preprocessor.source.length;
            assertEquals(breaks, 3, preprocessor.countLines(preprocessor.sourceLength));
        }
    }
}
