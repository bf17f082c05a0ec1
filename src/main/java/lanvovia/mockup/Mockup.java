/*
 * Command-line generator that writes Gate.java and SuperPage.java for a site. It takes an output
 * root, a package, a subpackage and a charset, makes the package's directory, and writes each
 * generated source there.
 */
package lanvovia.mockup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lanvovia.mockup.output.source.Gate;
import lanvovia.mockup.output.source.SuperPage;

/**
 * サイトのGateとSuperPageを生成する。
 */
public class Mockup {

	public static void main(String[] args) throws IOException {
		// Exits with status 1 when fewer than four arguments are given.
		if (args.length < 4) {
			System.err.println("usage: Mockup DIR PACKAGE SUBPACKAGE CHARSET");
			System.exit(1);
		}
		// For example, "out" and "a.b" give the directory out/a/b.
		Path dir = Paths.get(args[0], args[1].split("\\."));
		Files.createDirectories(dir);
		Files.write(dir.resolve("Gate.java"), new Gate().getByte(args[1], args[2], args[3]));
		Files.write(dir.resolve("SuperPage.java"), new SuperPage().getByte(args[1], args[2], args[3]));
	}
}
