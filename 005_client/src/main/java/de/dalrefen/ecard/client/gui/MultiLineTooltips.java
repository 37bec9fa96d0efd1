/*
 * Wraps long text into rows for tooltips or plain strings. wrapToolTip returns null, empty or
 * short text unchanged; otherwise breakLines cuts the text into rows and tooltipToHtml joins them
 * with <br> inside <html> tags. wrappString joins the same rows with newlines instead, and
 * stringToHtml converts existing newlines only.
 */
package de.dalrefen.ecard.client.gui;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class to wrap text so it can be used with a Tooltip.
 */
@Slf4j
public class MultiLineTooltips {
	public static final int TOOLTIP_MAX_SIZE = 40;
	/**
	 * Slack over the width: at the default width of 40, text of up to 45 characters stays on one
	 * row.
	 */
	private static final int SPACE_BUFFER = 5;

	private MultiLineTooltips() {
		throw new IllegalStateException("Utility class");
	}

	public static String wrapToolTip(final String tooltipText) {
		return wrapToolTip(tooltipText, TOOLTIP_MAX_SIZE);
	}

	public static String wrapToolTip(String tooltipText, final int tooltipWidth) {
		if (tooltipText == null || tooltipText.isEmpty()) {
			return tooltipText;
		}

        // Bounds the row check in breakLines: for width 40, text of up to 45 characters is
        // returned unwrapped.
        if (tooltipText.length() <= tooltipWidth + SPACE_BUFFER) {
            return tooltipText;
        }

        final List<String> wrappedTooltip = breakLines(tooltipText, tooltipWidth);

		return tooltipToHtml(wrappedTooltip);
	}

    /**
     * Splits the text into rows, preferring line breaks, then spaces, then slashes as break points.
     */
    private static List<String> breakLines(String tooltipText, final int tooltipWidth) {
        final List<String> wrappedTooltip = new ArrayList<>();

        while (tooltipText.length() >= tooltipWidth + SPACE_BUFFER) {
            final String overLong = tooltipText.substring(0, tooltipWidth + SPACE_BUFFER);
            // Adding 1 turns each index into the cut position just after the separator, so 0 means
            // the separator was not found.
            int lastSpace = overLong.lastIndexOf(' ') + 1;
            final int lastSlash = overLong.lastIndexOf('/') + 1;
            final int lastBreak = overLong.lastIndexOf("\n") + 1;

            // A newline wins over a space, and a slash is used only when there is no space. With
            // none of them, the cut falls hard at tooltipWidth. For example, at width 40 with the
            // last space at index 30, the row is the first 31 characters.
            if (lastBreak > 0) {
                lastSpace = lastBreak;
            } else if (lastSpace == 0 && lastSlash > 0) {
                lastSpace = lastSlash;
            } else if (lastSpace == 0 && lastSlash == 0 && lastBreak == 0) {
                lastSpace = tooltipWidth;
            }

            if (tooltipText.length() >= tooltipWidth) {
                final String row = tooltipText.substring(0, lastSpace);
                // The row was taken from index 0, so stripping it as a prefix leaves the rest of
                // the text.
                final String tipNew = removePrefix(row, tooltipText);
                tooltipText = tipNew;

                if (row != null) {
                    // A row cut at a newline ends with that newline, which is dropped here.
                    wrappedTooltip.add(row.replace("\n", ""));
                }
            }
        }

        // The remainder, shorter than width plus buffer, becomes the last row.
        wrappedTooltip.add(tooltipText);
        return wrappedTooltip;
    }

	public static String wrappString(final String text, final int textWidth) {
		final List<String> list = breakLines(text, textWidth);
		final StringBuilder sb = new StringBuilder("");

		// Every row but the last gets a trailing newline; breakLines always returns at least one
		// row.
		for(int i = 0; i < list.size() - 1; i++){
			sb.append(list.get(i) + "\n");
			log.trace(list.get(i));
		}
		sb.append(list.get(list.size()-1));
		log.trace("");

		return sb.toString();
	}

	public static String stringToHtml(final String text) {
		final StringBuilder sb = new StringBuilder("");
		final String result = text.replace("\n", "<br>");
        sb.append("<html>");
        sb.append(result);
        sb.append("</html>");

		log.trace("");

		return sb.toString();
	}

	private static String tooltipToHtml(final List<String> wrappedTooltip) {
		final StringBuilder sb = new StringBuilder("<html>");
		for (int i = 0; i < wrappedTooltip.size() - 1; i++) {
			if (wrappedTooltip.get(i).contains("\n")){
				sb.append(wrappedTooltip.get(i).replace("\n", "<br>"));
			}else{
				sb.append(wrappedTooltip.get(i) + "<br>");
			}
		}
		// The last row is never scanned for break points, so any newlines inside it are converted
		// here.
		sb.append(wrappedTooltip.get(wrappedTooltip.size() - 1).replace("\n", "<br>"));
		sb.append("</html>");

		return sb.toString();
	}

    public static String removePrefix(final String prefix, final String tooltip) {
        // Returns the tooltip unchanged when either argument is null or the prefix does not match.
        if (tooltip != null && prefix != null && tooltip.startsWith(prefix)) {
            return tooltip.substring(prefix.length());
        }
        return tooltip;
	}
}
