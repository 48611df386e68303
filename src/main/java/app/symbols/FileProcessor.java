/*
 * Runs one preprocessing job from a source file to an output file. setFiles checks both paths and
 * must come before run. run loads the whole source into the shared Preprocessor's source buffer,
 * has it process those bytes into its output buffer, and writes that buffer to the output file.
 * The Preprocessor is the only state this class shares; the class itself only moves bytes between
 * it and the two files.
 */
package app.symbols;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileProcessor {
    
    FileProcessor (Preprocessor preprocessor) {
        this.preprocessor = preprocessor;
    }
    
    final void setFiles (File sfile, File ofile) throws Exception {
        // The source must be a readable regular file. A missing output is created first, with its
        // folders, so canWrite can be checked.
        if (!sfile.isFile()) throw new IOException("file not exist or not regular");
        else if (!sfile.canRead()) throw new IOException("file not available");
        if (!ofile.exists()) { ofile.getParentFile().mkdirs(); ofile.createNewFile(); }
        if (!ofile.canWrite()) throw new IOException("output not available");
        sourceFile = sfile;
        outputFile = ofile;
    }
    
    /**
     * Resetting outputLength drops output left from an earlier run, and output is sized to the
     * source length up front. A stop position short of sourceLength is reported as a source error
     * at that position.
     */
    final void run (boolean clearComments) throws Exception {
        readInput();
        preprocessor.outputLength = 0;
        preprocessor.ensureOutputCapacity(preprocessor.sourceLength);
        int n;
        if ((n = preprocessor.process(0, clearComments)) != preprocessor.sourceLength) {
            throw new SourceException("illegal source character", preprocessor, n);
        }
        writeOutput();
    }
    
    private File sourceFile, outputFile;
    
    private Preprocessor preprocessor;
    
    private final void readInput () throws Exception {
        FileInputStream fin = new FileInputStream(sourceFile);
        try {
            // A source over 1 MiB is refused, which also keeps the int cast below in range.
            long length; if ((length = sourceFile.length()) > (1 * 1024 * 1024)) throw new IOException("file too large");
            preprocessor.sourceLength = (int) length;
            preprocessor.ensureSourceCapacity(preprocessor.sourceLength);
            int offset = 0;
            // read may return fewer bytes than asked for, so this loops; a result of zero or -1
            // before the count is reached means the file shrank.
            while (offset < preprocessor.sourceLength) {
                int count;
                if ((count = fin.read(preprocessor.source, offset, preprocessor.sourceLength - offset)) <= 0) {
                    throw new IOException("file length changed");
                }
                offset += count;
            }
            // This second check catches a file that grew while it was being read.
            if (sourceFile.length() != preprocessor.sourceLength) {
                throw new IOException("file length changed");
            }
        }
        finally {
            try {
                fin.close();
            } catch (Throwable t) { t.printStackTrace(); }
        }
    }
    
    private final void writeOutput () throws Exception {
        FileOutputStream fout = new FileOutputStream(outputFile);
        try {
            fout.write(preprocessor.output, 0, preprocessor.outputLength);
        }
        finally {
            // flush, sync and close are each tried even if an earlier one failed; their failures
            // are printed rather than thrown, so they cannot hide an exception from write.
            try {
                 fout.flush();
            } catch (Throwable t) { t.printStackTrace(); }
            try {
                fout.getFD().sync();
            } catch (Throwable t) { t.printStackTrace(); }
            try {
                fout.close();
            } catch (Throwable t) { t.printStackTrace(); }
        }
    }
}
