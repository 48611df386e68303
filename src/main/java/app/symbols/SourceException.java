/*
 * Carries a message plus the line number and source context the preprocessor computes for the
 * failing position, which main prints.
 */
package app.symbols;

@SuppressWarnings("serial")
final class SourceException extends Exception
{
    int line;
    String sourceText;

    SourceException(final String message, final Preprocessor preprocessor, final int position)
    {
        super(message);
        line = preprocessor.countLines(position);
        sourceText = preprocessor.lineContext(position);
    }
}
