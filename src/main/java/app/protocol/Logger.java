/*
 * Prints the tag and the message to standard output, joined by ']'.
 */
package app.protocol;

public class Logger {
    public static void log(String tag, String message) {
        System.out.println(tag + "]" + message);
    }
}
