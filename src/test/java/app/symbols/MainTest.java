/*
 * Checks the preprocessor's command-line behaviour end to end: each test writes input files into a
 * fresh temporary folder, runs the program in a child JVM through run, then compares the rewritten
 * files, exit status and captured output. The write, run and read helpers all resolve paths
 * against the folder root, which is also the child's working directory, so relative arguments such
 * as "A.java" name the files the test wrote.
 */
package app.symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, in a child JVM working in a temporary folder, one test a job.
 */
public class MainTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Standard output and error of the most recent run, which assertions read after the call
     * returns.
     */
    private String out;
    private String err;

    /**
     * Reuses this JVM's java executable and class path so the child loads the same compiled
     * classes, then appends the given arguments after the main class name.
     */
    private int run(final String... args) throws Exception
    {
        final List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "app.symbols.Main"));
        command.addAll(Arrays.asList(args));
        // Output goes to files instead of pipes, so the child cannot stall on an undrained pipe
        // and both streams can be read once it ends.
        final File outFile = folder.newFile(), errFile = folder.newFile();
        final Process process = new ProcessBuilder(command).directory(folder.getRoot())
            .redirectOutput(outFile).redirectError(errFile).start();
        // Waiting first ensures both files hold the complete output before they are read.
        final int status = process.waitFor();
        out = Files.readString(outFile.toPath());
        err = Files.readString(errFile.toPath());
        return status;
    }

    private String read(final String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    private void write(final String path, final String text) throws Exception
    {
        final File file = new File(folder.getRoot(), path);
        // Creating missing parents lets tests write nested paths such as src/sub/A.java; the
        // result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first run leaves the text as is with #X declared; switching the declaration to #!X
     * disables the X and Y branches, which end in "*\" and have their backticks doubled, and
     * restoring #X must give back the original bytes exactly.
     */
    @Test
    public void preprocessesInPlaceAndRestoresCommentedCode() throws Exception
    {
        final String active = "/*& /& note &/ #X*/ /*?#X #Y ;*/\n"
            + "/*?#Y $*/ s = \"$ */ ` *\\ \"; /*?#X $*/ a; /*$ : $*\\ b; /*$ ;*/ /*$ ;*/ c = '\"'; // /*?#X*/\n";
        write("A.java", active);
        assertEquals(0, run("A.java"));
        write("A.java", read("A.java").replace("&/ #X", "&/ #!X"));
        assertEquals(0, run("A.java"));
        assertEquals("/*& /& note &/ #!X*/ /*?#X #Y ;*/\n"
            + "/*?#Y $*\\ s = \"` *\\ `` *\\\\ \"; /*?#X `*\\\\ a; /*` : `*\\\\ b; /*` ;*\\ /*$ ;*/ c = '\"'; // /*?#X*/\n",
            read("A.java"));
        write("A.java", read("A.java").replace("&/ #!X", "&/ #X"));
        assertEquals(0, run("A.java"));
        assertEquals(active, read("A.java"));
    }

    /**
     * With B and D declared, A && !B is false and C || !D is false, so x is disabled and the else
     * branch y enabled; #!A is true because A is undeclared, so z is enabled.
     */
    @Test
    public void evaluatesBoolConditions() throws Exception
    {
        write("A.java", "/*?(#A && !#B || (#C || !#D)) $*/ x; /*$ : $*\\ y; /*$ ;*/ /*?(#!A) $*\\ z; /*$ ;*/");
        assertEquals(0, run("-d", "B", "-d", "D", "A.java"));
        assertEquals("/*?(#A && !#B || (#C || !#D)) $*\\ x; /*$ : $*/ y; /*$ ;*/ /*?(#!A) $*/ z; /*$ ;*/", read("A.java"));
    }

    /**
     * Declarations take effect only for inputs that follow them: A.java is processed before X
     * exists, so its branch is disabled, while B.java, processed with X declared, stays enabled.
     */
    @Test
    public void declaresFromTheCommandLineBetweenInputs() throws Exception
    {
        final String text = "/*?(#X && #true) $*/ x; /*$ ;*/";
        write("A.java", text);
        write("B.java", text);
        assertEquals(err, 0, run("A.java", "-d", "X", "B.java", "-d", "!X"));
        assertEquals("/*?(#X && #true) $*\\ x; /*$ ;*/", read("A.java"));
        assertEquals(text, read("B.java"));
    }

    /**
     * The region holds 140000 bytes, and doubling each of its 70000 backticks makes the rewritten
     * region 210000 bytes long.
     */
    @Test
    public void escapesALargeFileBeyondTheSourceBuffer() throws Exception
    {
        final StringBuilder code = new StringBuilder();
        for (int i = 0; i < 70000; ++i)
            code.append("`x");
        write("A.java", "/*?#NO $*/ " + code + " /*$ ;*/");
        assertEquals(err, 0, run("A.java"));
        assertEquals("/*?#NO $*\\ " + code.toString().replace("`", "``") + " /*$ ;*/", read("A.java"));
    }

    /**
     * Output keeps each input's relative path under the output folder and leaves the source
     * untouched; a missing output folder, an output path that is a file, or an absolute input path
     * each end with status 255.
     */
    @Test
    public void writesUnderTheOutputFolder() throws Exception
    {
        final String text = "/*?#X $*/ x; /*$ ;*/";
        write("src/sub/A.java", text);
        new File(folder.getRoot(), "out").mkdir();
        assertEquals(0, run("-o", "out", "src"));
        assertEquals(text, read("src/sub/A.java"));
        assertEquals("/*?#X $*\\ x; /*$ ;*/", read("out/src/sub/A.java"));
        new File(folder.getRoot(), "single").mkdir();
        assertEquals(err, 0, run("-o", "single", "src/sub/A.java"));
        assertEquals("/*?#X $*\\ x; /*$ ;*/", read("single/src/sub/A.java"));
        assertEquals(255, run("-o", "missing", "src"));
        assertEquals(255, run("-o", "src/sub/A.java", "src"));
        assertEquals(255, run("-o", "out", new File(folder.getRoot(), "src").getPath()));
    }

    /**
     * Stripping fails without -o and with "-o ."; it removes comments and the disabled x, but
     * keeps comment-like text inside string and char literals.
     */
    @Test
    public void stripsCommentsIntoTheOutputFolder() throws Exception
    {
        write("A.java", "/*?#X $*/ x; /*$ ;*/ y = \"a//b /*\" + '\"'; // z\n/* w */ v;");
        new File(folder.getRoot(), "out").mkdir();
        assertEquals(255, run("-C", "A.java"));
        assertEquals(255, run("-C", "-o", ".", "A.java"));
        assertEquals(0, run("-C", "-o", "out", "A.java"));
        assertEquals(" y = \"a//b /*\" + '\"'; \n v;", read("out/A.java"));
    }

    @Test
    public void processesOnlyJavaFilesOrAllFiles() throws Exception
    {
        final String text = "/*?#X $*/ x; /*$ ;*/";
        write("src/A.java", text);
        write("src/B.txt", text);
        assertEquals(0, run("-j", "src"));
        assertEquals("/*?#X $*\\ x; /*$ ;*/", read("src/A.java"));
        assertEquals(text, read("src/B.txt"));
        assertEquals(0, run("-j", "-a", "src/B.txt"));
        assertEquals("/*?#X $*\\ x; /*$ ;*/", read("src/B.txt"));
    }

    @Test
    public void printsTheNextInputsSize() throws Exception
    {
        write("A.java", "/*#X*/ /*#X*/");
        assertEquals(0, run("-S", "A.java", "-d", "Y"));
        assertEquals("13\n", out);
        assertEquals("", err);
    }

    /**
     * Nothing is printed for B because -V comes before its declaration.
     */
    @Test
    public void printsDeclaresWhileVerbose() throws Exception
    {
        assertEquals(0, run("-v", "-d", "A", "-d", "!A", "-V", "-d", "B"));
        assertEquals("declare A\nundeclare A\n", out.replace("\r\n", "\n"));
    }

    @Test
    public void reportsErrorsAndWarnings() throws Exception
    {
        final String text = "class A {\r\n  /*?#X $*/ int a; /*$ ;*/\r\n  /*?#Y int b; */\r\n}";
        write("A.java", text);
        assertEquals(255, run("A.java"));
        assertTrue(err, err.startsWith(new File(folder.getRoot(), "A.java").getAbsolutePath()
            + ":3: illegal condition, instruction or embed source or : or ; expected"));
        assertTrue(err, err.contains("\n   /*?#Y i"));
        assertEquals(text, read("A.java"));

        assertEquals(255, run("Missing.java"));
        assertTrue(err, err.contains("Missing.java:") && err.contains("java.io.IOException: file not exist"));
        assertEquals(255, run("-x"));
        assertTrue(err, err.contains("unknown command option x"));
        write("Big.java", new String(new char[1024 * 1024 + 1]).replace('\0', ' '));
        assertEquals(255, run("Big.java"));
        assertTrue(err, err.contains("file too large"));

        write("B.java", "/*#X*/ /*#X*/ /*#!Y*/ /*?#X $*/ x; /*$ ;*/");
        assertEquals(0, run("B.java"));
        assertTrue(err, err.contains("identifier X already declared") && err.contains("identifier Y not declared"));
        assertEquals("/*#X*/ /*#X*/ /*#!Y*/ /*?#X $*/ x; /*$ ;*/", read("B.java"));
    }
}
