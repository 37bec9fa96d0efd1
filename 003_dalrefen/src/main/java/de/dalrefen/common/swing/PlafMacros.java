package de.dalrefen.common.swing;

import java.util.List;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * Helper für das L&F.
 */
public final class PlafMacros implements SwingConstants {

    /**
     * Utility class without public constructor
     */
    private PlafMacros() {
    }

    /** Linienseparator. */
    private static String LINE_SEPARATOR = "\n";

    /** Länge des Linienseparators. */
    private static int LINE_SEPARATOR_LEN = LINE_SEPARATOR.length();

    /**
     * Teilt den übergebenen String an den Zeilenumrüchen auf und liefert ein Array mit den Zeilen. Die
     * Zeilen im Ergebnis enthalten jeweils keinen Zeilenumbruch mehr.
     * 
     * Wird ein leerer String übergeben, wird ein Array mit einem leeren String geliefert.
     * 
     * @param text
     *            Text, der an den Zeilenumrüchen geteilt werden soll
     * @return Array mit den Zeilen.
     */
    public static String[] breakupLines(String text) {
        // A null text throws here. Empty text yields a single empty line rather than an empty
        // array, so callers always get at least one element.
        int len = text.length();
        if (len == 0) {
            return new String[] { "" };
        }
        List<String> data = new Vector<String>(10);

        int start = 0;
        int i = 0;
        while (i < len) {
            if (text.startsWith(LINE_SEPARATOR, i)) {
                data.add(text.substring(start, i));
                // Both indices jump past the whole separator, so separator characters never end up
                // inside a returned line.
                i = start = i + LINE_SEPARATOR_LEN;
            } else {
                // Dann normaler Return
                if (text.charAt(i) == '\n') {
                    data.add(text.substring(start, i));
                    i = start = i + 1;
                } else {
                    i++;
                }
            }
        }

        // Dann den Rest nach dem letzten Return
        if (start != len) {
            // Text after the last separator is kept only when some remains, so "a\nb\n" gives
            // ["a", "b"] with no trailing empty line, while "a\n\nb" keeps its empty middle line.
            data.add(text.substring(start));
        }

        int numlines = data.size();
        String[] lines = data.toArray(new String[numlines]);

        return lines;
    }

}
