/*
 * Tests CodeParser end to end by writing .rscript sources into a temporary folder, running the
 * parser in its own process with key=value arguments, and checking the listing it writes or the
 * message and exit code it prints. write builds the source tree, run starts the process and keeps
 * its merged output in out, and read loads the listing. assertMistake builds on run to check
 * failing runs. Each test gets a fresh folder from the rule.
 */
package com.norreza.rscript.stos;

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
 * Each run starts CodeParser's main in a new JVM, as its user does: main ends with System.exit
 * and getInstance keeps its fields from one call to the next.
 */
public class CodeParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private String out = null;
	
	/**
	 * Uses the test's own java binary and classpath so CodeParser resolves as here. Reading all
	 * output before waitFor keeps the child from stalling on a full pipe, and the output becomes
	 * the failure message for a wrong exit code.
	 */
	private void run(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), CodeParser.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		this.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(this.out, exitCode, process.waitFor());
	}
	
	/**
	 * Makes parent folders so nested paths like lib/fx/bang.rscript can be written, and returns
	 * the file's folder, which the arguments test passes as source-path.
	 */
	private String write(String name, String... lines) throws Exception {
		File file = new File(this.tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getParent();
	}
	
	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(this.tmp.getRoot(), name).toPath());
	}
	
	private String root() {
		return "source-path=" + this.tmp.getRoot();
	}
	
	@Test
	public void translatesWithDefaults() throws Exception {
		write("main.rscript", "; a comment", "  Print \"a\" : Print 1, 2  ", "", "Cls");
		run(0, root());
		// The comment and blank lines are dropped, outer spaces are trimmed, spaces around ':' and
		// ',' go, and lines are numbered from 10 in steps of 10.
		assertEquals(Arrays.asList("10 Print \"a\":Print 1,2", "20 Cls"), read("build.asc"));
	}
	
	@Test
	public void argumentsChooseTheFiles() throws Exception {
		String source = write("src/prog.rscript", "Cls");
		write("src/main.rscript", "Print 1");
		String output = this.tmp.newFolder("out").getPath();
		run(0, "source-path=" + source, "source=prog.rscript", "output-path=" + output,
				"output=prog.asc", "colour=red");
		assertEquals(Arrays.asList("10 Cls"), read("out/prog.asc"));
		// No build.asc beside the sources shows output-path and output replaced the defaults; the
		// run still exits 0 with the extra colour key.
		assertFalse(new File(source, "build.asc").exists());
	}
	
	@Test
	public void expandsNestedIncludes() throws Exception {
		write("main.rscript", "Print 1", "#INCLUDE lib.sound", "Print 4");
		write("lib/sound.rscript", "  Print 2", "#INCLUDE lib.fx.bang");
		write("lib/fx/bang.rscript", "Print 3");
		run(0, root());
		// The dotted name lib.fx.bang maps to lib/fx/bang.rscript, and included lines are numbered
		// in place.
		assertEquals(Arrays.asList("10 Print 1", "20 Print 2", "30 Print 3", "40 Print 4"), read("build.asc"));
	}
	
	@Test
	public void labelsBecomeLineNumbers() throws Exception {
		// loop is a prefix of loop2: each reference must take its own label's number.
		write("main.rscript", "#LABEL loop", "Goto @loop2", "#INCLUDE part", "Goto @loop");
		write("part.rscript", "  #LABEL loop2", "Gosub @loop : Goto @loop2");
		run(0, root());
		// Each #LABEL line stays as a Rem line, so loop is 10 and loop2, inside the include, is
		// 30.
		assertEquals(Arrays.asList("10 Rem #LABEL loop", "20 Goto 30", "30 Rem #LABEL loop2", "40 Gosub 10:Goto 30",
				"50 Goto 10"), read("build.asc"));
	}
	
	/**
	 * Besides exit code 1 and the message, no Finish text and no build.asc may appear.
	 */
	private void assertMistake(String message, String... args) throws Exception {
		run(1, args);
		assertTrue(this.out, this.out.contains(message));
		assertFalse(this.out, this.out.contains("Finish"));
		assertFalse(new File(this.tmp.getRoot(), "build.asc").exists());
	}
	
	@Test
	public void mistakesExitWithOneMessageAndNoListing() throws Exception {
		assertMistake("STOS Parser error: Arguments missing.");
		assertMistake("STOS Parser error: Path " + this.tmp.getRoot() + "/none not found.", root() + "/none");
		assertMistake("prog.rscript not found.", root(), "source=prog.rscript");
		assertMistake("main.rscript (No such file or directory)", root());
		// Each following case rewrites main.rscript before its own run.
		write("main.rscript", "#INCLUDE lib.none");
		assertMistake("lib/none.rscript not found in #INCLUDE lib.none.", root());
		write("main.rscript", "#INCLUDE");
		assertMistake("STOS Parser error: File name missing in #INCLUDE.", root());
		write("main.rscript", "#LABEL");
		assertMistake("STOS Parser error: Label name missing in #LABEL", root());
		write("main.rscript", "#LABEL a", "Cls", "#LABEL a");
		assertMistake("STOS Parser error: Label name already exists in #LABEL a", root());
		write("main.rscript", "Cls");
		assertMistake("build.asc (No such file or directory)", root(), "output-path=" + this.tmp.getRoot() + "/none");
	}
	
}
