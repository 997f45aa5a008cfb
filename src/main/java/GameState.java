/*
 * Declares static message state: five label slots, a small monospace font and a 10000 ms timeout.
 * printMessage returns without reading its argument or changing any field.
 */
import javax.microedition.lcdui.Font;

public class GameState {
    private static String[] labels = new String[5];
    private static int labelCount = 0;
    private static String lastText = "";
    private static String title = "";
    private static boolean ready = false;
    private static long lastTime = 0;
    private static long timeoutMillis = 10000;
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int counter = 0;

    public static void printMessage(String message) {
    }
}
