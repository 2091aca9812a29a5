/*
 * Sends each debug message to standard output as one line.
 */
package RenroNex;

//调试输出
public final class DebugLog {

	public static void log(String message) {
		System.out.println(message);
	}
}
