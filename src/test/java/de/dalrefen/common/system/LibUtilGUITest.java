/*
 * Drives the library search dialog through its Swing components. It builds the dialog on the event
 * dispatch thread and finds buttons, fields and text areas by type or text. It runs one search
 * with a file pattern in a temporary directory and one CT-API check in the library path, then
 * compares the report text and the system info labels. All Swing work runs inside invokeAndWait,
 * and the results are copied out for assertions on the test thread.
 */
package de.dalrefen.common.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs under a display (Xvfb in CI); skipped on a headless JVM.
 */
class LibUtilGUITest
{
	/**
	 * Depth-first walk over the whole component tree, so components nested in panels are found
	 * too. A match that is itself a container is searched as well.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
			{
				result.add(type.cast(child));
			}
			if (child instanceof Container)
			{
				result.addAll(find((Container) child, type));
			}
		}
		return result;
	}

	/**
	 * Returns the first button whose text equals the given text exactly, and fails the test when
	 * none does.
	 */
	private static AbstractButton button(Container c, String text)
	{
		for (AbstractButton b : find(c, AbstractButton.class))
		{
			if (text.equals(b.getText()))
			{
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	void dialogSearchesTheChosenDirectoriesWithTheChosenPattern(@TempDir Path dir) throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		LibUtilTest.fakeLibraries(dir);
		// One-element arrays let lambdas running on the event thread hand values back, since
		// lambdas can only capture effectively final locals.
		final LibUtilGUI[] gui = new LibUtilGUI[1];
		SwingUtilities.invokeAndWait(() -> gui[0] = new LibUtilGUI((java.awt.Dialog) null, false));
		try
		{
			final String[] result = new String[2];
			final List<String> labels = new ArrayList<String>();
			SwingUtilities.invokeAndWait(() -> {
				LibUtilGUI g = gui[0];
				assertEquals("Library Utility 2.0", g.getTitle());
				assertTrue(g.isVisible());
				JComboBox<?> patterns = find(g.getContentPane(), JComboBox.class).get(0);
				assertEquals(LibUtilGUI.NEW_MCARD_JSB_PATTERN, patterns.getSelectedItem());
				assertEquals(4, patterns.getItemCount());
				button(g.getContentPane(), "search additional directories").doClick();
				// The directories field is told apart from other text fields by its parent being a
				// DirectoryChooserPanel.
				JTextField directories = find(g.getContentPane(), JTextField.class).stream()
					.filter(t -> t.getParent() instanceof DirectoryChooserPanel).findFirst().get();
				directories.setText(dir.toString());
				button(g.getContentPane(), "recursive").doClick();
				button(g.getContentPane(), "Search").doClick();
				// The report is read straight after the click, within the same event-thread task.
				// This relies on the search having written it by the time doClick returns.
				result[0] = find(g.getContentPane(), JTextArea.class).get(0).getText();
				// the CT-API check over jsb, in the tests' library path (target/native)
				patterns.setSelectedItem(LibUtilGUI.ALL_PATTERN);
				directories.setText(System.getProperty("java.library.path"));
				button(g.getContentPane(), "check for CT-API library").doClick();
				button(g.getContentPane(), "Search").doClick();
				result[1] = find(g.getContentPane(), JTextArea.class).get(0).getText();
				for (JLabel l : find(g.getContentPane(), JLabel.class))
				{
					labels.add(l.getText());
				}
			});
			// the two there and jsb in the library path
			assertTrue(result[0].contains("Count of matching libraries: 3"), result[0]);
			assertTrue(result[0].contains("libjsbtool.so"), result[0]);
			assertTrue(result[1].contains("Count of matching libraries: 1"), result[1]);
			assertTrue(result[1].contains("libctapi-sim.so"), result[1]);
			assertFalse(result[1].contains("libjsb.so"), result[1]);
			// OS and processor rows from jsb
			assertTrue(labels.contains(System.getProperty("os.version")), labels.toString());
			assertTrue(labels.contains("Processor: ") && labels.contains("Cores: "), labels.toString());
			assertTrue(labels.contains("Java-Version: "), labels.toString());
			assertTrue(labels.contains(System.getProperty("java.version")), labels.toString());
		}
		finally
		{
			// Disposing in finally closes the window even when an assertion failed.
			SwingUtilities.invokeAndWait(() -> gui[0].dispose());
		}
	}
}
