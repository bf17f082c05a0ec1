/*
 * Runs the Mockup generator's main both in-process and in a separate JVM. The first test checks
 * the generated Gate and SuperPage text, adds a minimal page/PageType class, and compiles all
 * three with the system Java compiler against the test classpath. The second checks that three
 * arguments make the program exit with status 1 and print a usage line to standard error.
 */
package lanvovia.mockup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Jobs 1 and 2: the generator's command line writes a Gate and a SuperPage that compile.
 */
public class MockupTest {
	@Test
	public void writesGateAndSuperPageThatCompile() throws Exception {
		Path dir = Files.createTempDirectory("mockup");
		// Arguments in order: output directory, package, page subpackage and charset; the package
		// becomes the directory site/web.
		Mockup.main(new String[] { dir.toString(), "site.web", "page", "Shift_JIS" });
		Path pkg = dir.resolve("site/web");
		String gate = new String(Files.readAllBytes(pkg.resolve("Gate.java")), StandardCharsets.UTF_8);
		assertTrue(gate.startsWith("package site.web;\n\n\nimport site.web.page.*;"));
		String page = new String(Files.readAllBytes(pkg.resolve("SuperPage.java")), StandardCharsets.UTF_8);
		assertTrue(page.contains("return \"Shift_JIS\";"));
		Files.createDirectories(pkg.resolve("page"));
		// Supplies PageType with a static init so the generated files can compile.
		Files.write(pkg.resolve("page/PageType.java"),
				"package site.web.page;\npublic class PageType {\n\tpublic static void init() {\n\t}\n}\n".getBytes());
		// run returns 0 on success. getSystemJavaCompiler gives null on a runtime without a
		// compiler, and this line then fails with NullPointerException.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-encoding", "UTF-8", "-d",
				dir.toString(), "-cp", System.getProperty("java.class.path"), pkg.resolve("Gate.java").toString(),
				pkg.resolve("SuperPage.java").toString(), pkg.resolve("page/PageType.java").toString()));
	}

	@Test
	public void missingArgumentPrintsUsage() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Mockup.class.getName(), "dir", "pkg", "sub").start();
		// The fourth argument is missing, so the process must exit with 1.
		assertEquals(1, p.waitFor());
		assertTrue(new java.util.Scanner(p.getErrorStream()).nextLine().startsWith("usage:"));
	}
}
