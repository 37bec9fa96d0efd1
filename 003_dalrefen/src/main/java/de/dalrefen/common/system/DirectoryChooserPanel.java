/*
 * Lets a user name one or more directories as a single ';'-separated string, either typed into a
 * text field or filled in from a multi-select directory chooser opened by a button. Every
 * constructor calls init after the matching JPanel constructor, so the field, button and chooser
 * exist before any method uses them. The button's listener overwrites the field text with the
 * chosen paths. getDirectoriesString reads the field only while the panel is enabled, and
 * setEnabled keeps the panel, field and button in the same state.
 */
package de.dalrefen.common.system;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel for choosing directories, either by entering them in a text field or by selecting them through a
 * JFileChooser.
 * 
 */
public class DirectoryChooserPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Text field for entering directories, separated by ';'.
     */
    private JTextField txtDirectory = null;
    /**
     * Button for selecting directories through JFileChooser.
     */
    private JButton btnSelectDirectory = null;
    /**
     * JFileChooser for selecting directories.
     */
    private JFileChooser fileChooser = null;

    /**
     * JPanel does not pass its enabled state on to its children, so the field and button are set
     * here explicitly; getDirectoriesString checks only the panel's own flag.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        txtDirectory.setEnabled(enabled);
        btnSelectDirectory.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * @see javax.swing.JPanel#JPanel()
     */
    public DirectoryChooserPanel() {
        init();
    }

    /**
     * @see javax.swing.JPanel#JPanel(LayoutManager)
     */
    public DirectoryChooserPanel(final LayoutManager layout) {
        super(layout);
        init();
    }

    /**
     * @see javax.swing.JPanel#JPanel(boolean)
     */
    public DirectoryChooserPanel(final boolean isDoubleBuffered) {
        super(isDoubleBuffered);
        init();
    }

    /**
     * @see javax.swing.JPanel#JPanel(LayoutManager, boolean)
     */
    public DirectoryChooserPanel(final LayoutManager layout, final boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        init();
    }

    /**
     * Initialize the panel data.
     */
    private void init() {
        setLayout(new BorderLayout());
        fileChooser = new JFileChooser();
        // Multi-selection together with DIRECTORIES_ONLY lets the dialog return several folders at
        // once, and the accept-all filter is removed from the chooser's filter list.
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Select directories...");

        txtDirectory = new JTextField();
        txtDirectory.setToolTipText(
                "enter directories, multiple directories to be separated by using ';' as separator");
        btnSelectDirectory = new JButton("...");
        btnSelectDirectory.setToolTipText("select directories");
        btnSelectDirectory.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                // The dialog is parented to the panel's container; cancelling leaves the current
                // text untouched.
                if (fileChooser.showOpenDialog(getParent()) == JFileChooser.APPROVE_OPTION) {
                    List<File> listDirectories = new ArrayList<File>();
                    // The field is cleared before the selection is read, so an approved dialog
                    // with no selected files leaves it empty rather than keeping the old text.
                    txtDirectory.setText("");
                    File[] files = fileChooser.getSelectedFiles();
                    if (files == null || files.length < 1) {
                        return;
                    }
                    listDirectories.addAll(Arrays.asList(files));
                    // Joining the paths with ';' yields "/a;/b", the format the text field expects.
                    StringBuilder sbDirectories = new StringBuilder();
                    for (File directory : listDirectories) {
                        if (sbDirectories.length() > 0) {
                            sbDirectories.append(';');
                        }
                        sbDirectories.append(directory.getPath());
                    }
                    txtDirectory.setText(sbDirectories.toString());
                }
            }
        });

        add(txtDirectory, BorderLayout.CENTER);
        add(btnSelectDirectory, BorderLayout.EAST);
    }

    /**
     * Gets the input directories as string.
     * 
     * @return string representation of input directories
     */
    public String getDirectoriesString() {
        // A disabled panel yields an empty string whatever the field holds, so callers see no
        // directories.
        if (!super.isEnabled()) {
            return "";
        } else {
            return txtDirectory.getText();
        }
    }

}
