/*
 * Drives a command-line tool that declares or undeclares identifiers and then runs input files or
 * whole directory trees through a shared preprocessor. init wires one symbol table into the
 * preprocessor and file processor before any argument is read. Arguments are then handled strictly
 * in order: option groups set flags and modes that decide whether the next plain argument is a
 * declaration, an output directory or an input path. Each file's output goes to the same relative
 * path under the output directory, or back to the input file itself when no output directory was
 * given. Any failure prints the current file location and exits with -1.
 */
package app.symbols;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public final class Main
{
    private static SymbolTable environment;
    private static FileProcessor processor;
    private static Preprocessor preprocessor;
    private static String outputPrefix;
    private static File currentFile;

    static boolean verbose;

    private static boolean javaOnly;
    private static boolean showSize;
    private static boolean clearComments;
    private static boolean declareMode;
    private static boolean outputMode;

    private static void init() throws Exception
    {
        // Built before processArgs so that declarations and inputs all share this one table;
        // "true" is predeclared and can still be removed with "-d !true".
        environment = new SymbolTable();
        preprocessor = new Preprocessor(environment);
        processor = new FileProcessor(preprocessor);
        environment.declare(new Identifier().setFromBytes("true".getBytes(), 0, 4));
    }

    private static void processArgs(final String[] args) throws Exception
    {
        // Options affect only later arguments, and a pending -d or -o mode applies to just the
        // next non-option argument because declare and setOutputDir clear it.
        for (int s = 0; s < args.length; ++s)
            if (!parseOptions(args[s]))
                if (declareMode)
                    declare(args[s]);
                else if (outputMode)
                    setOutputDir(args[s]);
                else
                    processInput(args[s]);
    }

    private static boolean parseOptions(final String option) throws Exception
    {
        // An empty argument makes charAt throw here, which main reports as a general failure.
        if (option.charAt(0) != '-')
            return false;
        // a new option group resets any pending "-d" or "-o" argument mode
        declareMode = false;
        outputMode = false;
        // Letters combine, so "-jv" sets both javaOnly and verbose; if a group holds both d and o,
        // declare mode wins in processArgs.
        for (int c = 1; c < option.length(); ++c)
        {
            switch (option.charAt(c))
            {
                case 'C':
                    clearComments = true;
                    break;
                case 'S':
                    showSize = true;
                    break;
                case 'V':
                    verbose = false;
                    break;
                case 'a':
                    javaOnly = false;
                    break;
                case 'd':
                    declareMode = true;
                    break;
                case 'j':
                    javaOnly = true;
                    break;
                case 'o':
                    outputMode = true;
                    break;
                case 'v':
                    verbose = true;
                    break;
                default:
                    throw new IllegalArgumentException("unknown command option " + option.charAt(c));
            }
        }
        return true;
    }

    private static boolean declare(final String argument) throws Exception
    {
        // Cleared so that errors in a declaration print no file path.
        currentFile = null;
        declareMode = false;
        // The argument becomes the preprocessor's source so its identifier parser and
        // SourceException context work on it; for "!DEBUG", negation and identifierStart are 1 and
        // the parse must end at 6, the full length.
        preprocessor.source = argument.getBytes();
        preprocessor.sourceLength = preprocessor.source.length;
        // a leading '!' undeclares the identifier
        final int negation;
        final int identifierStart = negation = (preprocessor.source[0] == '!') ? 1 : 0;
        final int identifierEnd;
        if ((identifierEnd = preprocessor.parseIdentifier(identifierStart, false)) <= identifierStart)
            throw new SourceException("illegal declare, identifier expected", preprocessor, identifierStart);
        if (identifierEnd != preprocessor.sourceLength)
            throw new SourceException("illegal identifier character", preprocessor, identifierEnd);
        if (negation != 0)
            environment.undeclare(preprocessor.identifier);
        else
            environment.declare(new Identifier(preprocessor.identifier));
        return true;
    }

    private static void setOutputDir(final String argument) throws Exception
    {
        outputMode = false;
        currentFile = new File(argument);
        if (!currentFile.exists())
            throw new IOException("output directory not exist");
        if (!currentFile.isDirectory())
            throw new IOException("output is not directory");
        // Comparing canonical paths also catches spellings such as "./" or an absolute path that
        // name the working directory.
        if (clearComments && currentFile.getCanonicalPath().equals(new File(".").getCanonicalPath()))
            throw new IOException("output directory must not be the current directory if clearing jpp comments");
        // The trailing separator lets plain concatenation work, e.g. "out/" + "src/A.java".
        outputPrefix = argument.endsWith(File.separator) ? argument : argument + File.separator;
    }

    private static void processInput(final String argument) throws Exception
    {
        // Checked per input, so -C and -o must come before the inputs they govern.
        if (clearComments && outputPrefix == null)
            throw new Exception("output directory must be specified if clearing jpp comments");
        processFile(new File(argument));
    }

    private static void processFile(final File file) throws Exception
    {
        // Output paths are built by prefixing the input path, which only works for relative
        // inputs.
        if (outputPrefix != null && file.isAbsolute())
            throw new IOException("absolute file not allowed for specified output directory");
        currentFile = file;
        // -S prints the size of the next path only, and that path is not processed.
        if (showSize)
        {
            System.out.println(file.length());
            showSize = false;
        }
        else if (file.isDirectory())
        {
            // The mirror directory is created before recursing so outputs for nested files have an
            // existing parent.
            if (outputPrefix != null)
                new File(outputPrefix + file.getPath()).mkdirs();
            final File[] files = file.listFiles();
            for (int i = 0; i < files.length; ++i)
                processFile(files[i]);
        }
        else if (!file.exists())
            throw new IOException("file not exist");
        else if (!javaOnly || file.getPath().endsWith(".java"))
        {
            processor.setFiles(file, outputPrefix == null ? file : new File(outputPrefix + file.getPath()));
            processor.run(clearComments);
        }
    }

    /**
     * A location of zero or less prints just the path, otherwise ":n" follows it.
     */
    private static void printLocation(final PrintStream output, final int location)
    {
        if (currentFile != null)
        {
            output.print(currentFile.getAbsolutePath());
            if (location > 0)
            {
                output.print(":");
                output.print(location);
            }
        }
    }

    /**
     * Writes the prefix and returns System.err so the caller can finish the warning text.
     */
    static final PrintStream warningStream()
    {
        System.err.print("Warning ");
        printLocation(System.err, 0);
        System.err.print(": ");
        return System.err;
    }

    public static final void main(final String[] args) throws Exception
    {
        try
        {
            init();
            processArgs(args);
            // Exit code 0 only when every argument was handled without an exception.
            System.exit(0);
        }
        catch (SourceException e1)
        {
            printLocation(System.err, e1.line);
            System.err.print(": ");
            System.err.println(e1.getMessage());
            if (e1.sourceText != null)
                System.err.println(e1.sourceText);
        }
        catch (Throwable e2)
        {
            printLocation(System.err, 0);
            System.err.println(":");
            e2.printStackTrace();
        }
        System.exit(-1);
    }
}
