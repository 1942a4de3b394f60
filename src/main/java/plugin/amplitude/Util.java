/*
 * Prints printf-style diagnostics to standard output, only when the given flag is true.
 */
package plugin.amplitude;

@SuppressWarnings("unused")
public class Util {
	public static void debugPrintf(Boolean dbgPrint, String format, Object... args) {
		if (!dbgPrint) {
			return;
		}

		// println adds a newline after the formatted text, so formats that end in \n leave a blank
		// line.
		System.out.printf(format, args);
		System.out.println();
	}
}
