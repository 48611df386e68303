package app.symbols;

@SuppressWarnings("serial")
final class SourceException extends Exception
{
    int line;
    String sourceText;

    /**
     * The line and context are computed immediately from the preprocessor's current source.
     */
    SourceException(final String message, final Preprocessor source, final int position)
    {
        super(message);
        line = source.countLines(position);
        sourceText = source.lineContext(position);
    }
}
