/*
 * Prints trace and debug output to standard output when the system property lanvovia.trace is
 * "true".
 */
package lanvovia.supervisor;

/**
 * システムプロパティ lanvovia.trace が true の時のトレース出力。
 */
class Option {
	static boolean isTrace() {
		// Read on each call, so setting the property at run time takes effect at once.
		return Boolean.getBoolean("lanvovia.trace");
	}

	static void trace(String fmt, Object... args) {
		if (isTrace()) {
			// With no arguments fmt is printed as it is, so a % in it is not treated as a format.
			System.out.println(args.length == 0 ? fmt : String.format(fmt, args));
		}
	}

	static void appendTrace(String[] lines) {
		if (isTrace()) {
			for (String line : lines) {
				System.out.print(line);
			}
		}
	}

	static void traceWithStack(String msg) {
		if (isTrace()) {
			new Throwable(msg).printStackTrace(System.out);
		}
	}

	static void debug(Throwable e) {
		if (isTrace()) {
			e.printStackTrace(System.out);
		}
	}
}
