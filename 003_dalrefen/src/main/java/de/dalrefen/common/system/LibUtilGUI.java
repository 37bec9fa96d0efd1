/*
 * Shows a Swing dialog for searching libraries by regular expression, with optional extra
 * directories, recursion and a CT-API check, and prints the search result as text. The main method
 * can instead pass the command-line arguments to the console tools LibUtil or CTAPILibUtil. In GUI
 * mode the constructor first checks that commons-logging is present, then init tries to load the
 * native bridge, builds the components and the system information panel, and shows the dialog. A
 * search button press turns the control states into "-p", "-d" and "-r" arguments for
 * LibUtil.search or CTAPILibUtil.search. The pattern combo box holds PatternSet entries; its list
 * listener swaps a chosen entry for that entry's regex String, which actionPerformed then reads.
 */
package de.dalrefen.common.system;

import de.dalrefen.jni.JavaSystemBridge;
import de.dalrefen.jni.OSInfo;
import de.dalrefen.jni.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Graphical user interface
 */
public final class LibUtilGUI extends JDialog implements ActionListener {
    /**
     * Created in init, so the commons-logging check in the private constructor can run before
     * commons-logging is needed.
     */
    private static Log LOG = null;
    
    /**
     * main checks for this flag and removes it before passing the rest of the arguments to a
     * console tool.
     */
    public static final String CMD_LINE_OPTION_CONSOLE = "-c";
    
    /**
     * Only looked at after "-c" is found; it picks CTAPILibUtil over LibUtil and is removed before
     * the arguments are passed on.
     */
    public static final String CMD_LINE_OPTION_SEARCH_CTAPI = "-cc";

    /**
     * Printed by main when args is null or contains "--help" or "-?".
     */
    public static final String USAGE_LINE = "Usage: java -jar mcard.jar de.dalrefen.common.system.LibUtilGUI [options]\n\nOptions: --help -? -d -r -p\n\n --help:                          for this help\n -?:                              for this help\n -d [<directory>(;<directory>)*]: optional additional directories for search,\n                                  at least one directory\n -r:                              for recursive search at additional directories\n -p <pattern>:                    optional library search pattern,\n                                  regular expression for finding libraries,\n                                    example: \".*(JSB|jsb).*\" \n                                    IMPORTANT:\n                                      please always quot the expression with '\"'\n\n Note: all other options as help options are used at console mode only!!!";

	/**
	 * Each regex has ".*" on both ends, so a name matches when it contains one of the listed words
	 * anywhere, for example "libjsb.so" for this one.
	 */
	public static final String NEW_MCARD_JSB_PATTERN = ".*(JSB|jsb).*";

	public static final String CTAPI_PATTERN = ".*(CT|ct).*";

	public static final String OLD_MCARD_OCFPCSC_PATTERN = ".*(OCF|ocf|BRIDGE|bridge|PCSC|pcsc).*";

	public static final String ALL_PATTERN = ".*";

	private static final long serialVersionUID = 1L;

	/**
	 * Pairs a display name with a regex; the combo renderer shows the name and
	 * PatternSelectListDataListener replaces a chosen constant with its regex.
	 */
	enum PatternSet {
		JSB("new MCard/JSB", NEW_MCARD_JSB_PATTERN),
		CT_API("CT-API", CTAPI_PATTERN),
		OCFPCSC("old MCard/OCFPCSC", OLD_MCARD_OCFPCSC_PATTERN),
		ALL("all", ALL_PATTERN)
        ;

		private String name = null;

		private String pattern = null;

		/**
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * @return the pattern
		 */
		public String getPattern() {
			return this.pattern;
		}

		PatternSet(String name, String pattern) {
			this.name = name;
			this.pattern = pattern;
		}
	}

	private JPanel panelTop = new JPanel();

    private JPanel panelInfo = new JPanel();

    private JPanel panelInfoLabel = new JPanel();

    private JPanel panelInfoContent = new JPanel();

	private JPanel panelBottom = new JPanel();

	private JLabel labelPattern = new JLabel("Search filter (regular Expression):");

	private JCheckBox checkBoxAdditionalDirectories = new JCheckBox("search additional directories", false);

	private DirectoryChooserPanel panelDirectoryChooser = new DirectoryChooserPanel();

	private JCheckBox checkboxRecursive = new JCheckBox("recursive", false);

    private JCheckBox checkboxCheckCtapi = new JCheckBox("check for CT-API library");

	private JComboBox patternSelection = new JComboBox(PatternSet.values());

	private JTextArea txtAreaResult = new JTextArea();

	private JScrollPane scrPaneResult = new JScrollPane(this.txtAreaResult, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    /**
     * Scrolls panelInfo, which createInfoPanel fills with label and value columns.
     */
    private JScrollPane scrPaneInfo = new JScrollPane(this.panelInfo, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	private JButton btnSearch = new JButton("Search");

    /**
     * Set to false in init when JavaSystemBridge.loadLibrary throws UnsatisfiedLinkError. It
     * decides whether the CT-API checkbox is enabled and whether the info panel can show native OS
     * and processor data.
     */
    private boolean nativeFound = true;
    
	/**
	 * Used only by main. Commons-logging is checked before init because init creates LOG; when the
	 * check fails, an error dialog is shown and the ClassNotFoundException stops construction.
	 */
	private LibUtilGUI() throws ClassNotFoundException {
	    checkCommonsLoggingAvailable(true);
		init();
	}

	/**
	 * Shared by both constructors. It ends with setVisible(true), so creating the object shows the
	 * dialog, and for a modal dialog that call blocks until the dialog closes.
	 */
	private void init() {
	    // The logger is static and created only once, by whichever instance gets here first.
	    if (LOG == null) {
	        LOG = LogFactory.getLog(LibUtilGUI.class);
	    }
	    // Only UnsatisfiedLinkError is caught; any other failure from loading the library passes
	    // out of the constructor.
	    try {
	        JavaSystemBridge.loadLibrary();
	    } catch(UnsatisfiedLinkError e) {
	        nativeFound = false;
	    }
		// The same 800x600 size is set as the size, preferred, minimum and maximum size, so the
		// layout is built for this one size.
		final Dimension d = new Dimension(800, 600);
		// The directory chooser and the recursive box start disabled; the listener added below
		// enables them together with "search additional directories".
		this.panelDirectoryChooser.setEnabled(false);
		this.checkBoxAdditionalDirectories.setToolTipText("select to use additional directories for search");
		this.checkboxRecursive.setEnabled(false);
		this.checkboxRecursive.setBorder(BorderFactory.createMatteBorder(5, 5, 5, 5, Color.black));
		this.checkboxRecursive.setToolTipText("select to search recursivly through additional directories");
		// Being editable lets the user type a custom regex, which becomes a String selected item
		// and is used by actionPerformed as it is.
		this.patternSelection.setEditable(true);
		this.patternSelection.setToolTipText("enter or select search pattern");
		this.txtAreaResult.setToolTipText("result of search displayed here");
		this.btnSearch.setToolTipText("press button to start search");
        // When loading fails, the tooltip gives the platform file name from
        // System.mapLibraryName("jsb"), for example "libjsb.so" on Linux or "jsb.dll" on Windows.
        this.checkboxCheckCtapi.setToolTipText(nativeFound ? "select for checking if found libraries are CT-API":"disabled failed loading required native library: "+System.mapLibraryName("jsb"));
        this.checkboxCheckCtapi.setEnabled(nativeFound);
		// Shows the display name of a PatternSet ("CT-API") instead of the enum's toString
		// ("CT_API"); String items are rendered unchanged.
		this.patternSelection.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(final JList list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (JLabel.class.isInstance(c) && PatternSet.class.isInstance(value)) {
					final PatternSet ps = PatternSet.class.cast(value);
					JLabel.class.cast(c).setText(ps.getName());
				}
				return c;
			}
		});
        // The listener is registered before the initial selection, and the initial item is already
        // the JSB regex String, so the listener returns at once for it.
        this.patternSelection.getModel().addListDataListener(new PatternSelectListDataListener());
		this.patternSelection.setSelectedItem(PatternSet.values()[0].getPattern());
        this.checkBoxAdditionalDirectories.addActionListener(new ActionListener() {
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed(final ActionEvent e) {
                final boolean enabled = ((JCheckBox) e.getSource()).isSelected();
                LibUtilGUI.this.checkboxRecursive.setEnabled(enabled);
                LibUtilGUI.this.panelDirectoryChooser.setEnabled(enabled);
            }
        });
		super.setSize(d);
		super.setPreferredSize(d);
		super.setMinimumSize(d);
		super.setMaximumSize(d);
		// Six rows, one for each of the six components added below.
		this.panelTop.setLayout(new GridLayout(6, 1));
		this.panelTop.add(this.labelPattern);
		this.panelTop.add(this.patternSelection);
		this.panelTop.add(this.checkBoxAdditionalDirectories);
		this.panelTop.add(this.checkboxRecursive);
		this.panelTop.add(this.panelDirectoryChooser);
        this.panelTop.add(this.checkboxCheckCtapi);
		this.getContentPane().setLayout(new BorderLayout());
		super.getContentPane().add(this.panelTop, BorderLayout.NORTH);
		super.getContentPane().add(this.scrPaneResult, BorderLayout.CENTER);
		super.setTitle("Library Utility 2.0");
        this.createInfoPanel();
        this.panelBottom.setLayout(new BorderLayout());
        this.panelBottom.add(this.btnSearch, BorderLayout.NORTH);
        this.panelBottom.add(this.scrPaneInfo, BorderLayout.CENTER);
		super.getContentPane().add(this.panelBottom, BorderLayout.SOUTH);
		this.btnSearch.addActionListener(this);
		final Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog: on a 1920x1080 screen the top-left corner lands at (560, 240), and
		// Math.max keeps it at 0 on screens smaller than 800x600.
		super.setLocation(Math.max(0, (sd.width - d.width) / 2), Math.max(0, (sd.height - d.height) / 2));
		// Closing the window calls the dispose override below, which unregisters the search
		// listener.
		super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		super.setVisible(true);
	}
	    
    /**
     * Builds two index-aligned lists, row headings and values, shown as two GridLayout columns.
     * For each optional row the value is fetched before either label is added, so when a getter
     * throws, neither list grows and both keep the same length. The Processor row is the
     * exception: it is always added, with "no information" as a fallback.
     */
    private void createInfoPanel() {
        final List<JLabel> infoList = new ArrayList<JLabel>();
        final List<JLabel> contentList = new ArrayList<JLabel>();
        if(nativeFound) {
            infoList.add(this.createBoldLabel("OS: "));
            contentList.add(this.createPlainLabel(SystemPropertyUtil.getOSName()));
            try {
                contentList.add(this.createPlainLabel(OSInfo.getDetails()));
                infoList.add(this.createBoldLabel("OSDetails: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'Details' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(OSInfo.getVersion()));
                infoList.add(this.createBoldLabel("Version: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'Version' failed: "+e.getMessage());
            }
            try {
                // The true flag draws a black line above this row to mark the start of the
                // processor group.
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorName"), true));
                infoList.add(this.createBoldLabel("Processor: ", true));
            } catch(Exception e) {
                contentList.add(this.createPlainLabel("no information", true));
                infoList.add(this.createBoldLabel("Processor: ", true));
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorRevision")));
                infoList.add(this.createBoldLabel("Revision: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'ProcessorRevision' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorType")));
                infoList.add(this.createBoldLabel("Type: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'ProcessorType' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorArchitecture")));
                infoList.add(this.createBoldLabel("Architecture: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'ProcessorArchitecture' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorLevel")));
                infoList.add(this.createBoldLabel("Level: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'Details' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorL1CacheSize")));
                infoList.add(this.createBoldLabel("L1 Cache: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'ProcessorL1CacheSize' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorL2CacheSize")));
                infoList.add(this.createBoldLabel("L2 Cache: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'ProcessorL2CacheSize' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorCPUCount")));
                infoList.add(this.createBoldLabel("Cores: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'Cores' failed: "+e.getMessage());
            }
            try {
                contentList.add(this.createPlainLabel(SystemInfo.getInfo("ProcessorFeatures")));
                infoList.add(this.createBoldLabel("Features: "));
            } catch(Exception e) {
                LOG.debug("createInfoPanel 'Features' failed: "+e.getMessage());
            }
        } else {
            try {
                 contentList.add(this.createPlainLabel("failed loading required native library: '"+System.mapLibraryName("jsb")+"'", true));
                 infoList.add(this.createBoldLabel("System informations not available: ", true));
            } catch(Exception e) {
                LOG.debug("createInfoPanel name of JSB library failed: "+e.getMessage());
            }
        }
        // The Java rows are added whatever the native state is, and the first one draws a
        // separator line.
        infoList.add(this.createBoldLabel("Java-Version: ", true));
        contentList.add(this.createPlainLabel(SystemPropertyUtil.getJavaVersion(), true));
        infoList.add(this.createBoldLabel("Java-Architecture: "));
        contentList.add(this.createPlainLabel(SystemPropertyUtil.getJavaArchitecture()));
        infoList.add(this.createBoldLabel("Java-Home: "));
        contentList.add(this.createPlainLabel(SystemPropertyUtil.getJavaHome()));
        this.panelInfo.setLayout(new BorderLayout());
        // The row counts come from the list sizes. Because both lists have the same length, row i
        // of the heading column lines up with row i of the value column.
        this.panelInfoLabel.setLayout(new GridLayout(infoList.size(),1));
        this.panelInfoContent.setLayout(new GridLayout(contentList.size(),1));
        for(JLabel info : infoList) {
            this.panelInfoLabel.add(info);
        }
        for(JLabel content : contentList) {
            this.panelInfoContent.add(content);
        }
        this.panelInfo.add(this.panelInfoLabel, BorderLayout.WEST);
        this.panelInfo.add(this.panelInfoContent, BorderLayout.CENTER);
    }
    
    private JLabel createBoldLabel(final String label) {
        return this.createBoldLabel(label, false);
    }
    
    private JLabel createBoldLabel(final String label, final boolean line) {
        return this.createLabel(label, Font.BOLD, line);
    }
    
    private JLabel createPlainLabel(final String label) {
        return this.createPlainLabel(label, false);
    }
    
    private JLabel createPlainLabel(final String label, final boolean line) {
        return this.createLabel(label, Font.PLAIN, line);
    }
    
    /**
     * All label helpers end here: the font is derived in the given style, and line=true adds a
     * 1-pixel black top border.
     */
    private JLabel createLabel(final String label, final int style, final boolean line) {
        final JLabel l = new JLabel(label);
        l.setFont(l.getFont().deriveFont(style));
        if(line) {
            l.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.black));
        }
        return l;
    }
    
	/**
	 * Lets the tool open under an owner dialog. This path skips checkCommonsLoggingAvailable, so
	 * commons-logging must already be present when init creates LOG.
	 */
	public LibUtilGUI(final Dialog owner, final boolean modal) {
		super(owner, modal);
		this.init();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Window#dispose()
	 */
	@Override
	public void dispose() {
		// Unregisters the button listener before the window resources are released.
		this.btnSearch.removeActionListener(this);
		super.dispose();
	}

	/**
	 * The class is looked up by name so that a missing commons-logging jar shows up as a
	 * ClassNotFoundException, which is then reported to the user.
	 */
	private static String CLASSNAME_COMMONS_LOGGING_FACTORY = "org.apache.commons.logging.LogFactory";
	
	/**
	 * For example, "-c -cc -p .*" removes "-c" and "-cc" and calls CTAPILibUtil.main with ["-p",
	 * ".*"]. Any arguments without "-c" open the GUI, which ignores the remaining options.
	 */
	public static void main(String[] args) throws ClassNotFoundException {
		if(args==null) {
		    System.out.println(USAGE_LINE);
		    return;
		}
		final List<String> listArgs = new ArrayList<String>();
		// The arguments are copied into an ArrayList because the list from Arrays.asList has a
		// fixed size and would reject the remove calls below.
		listArgs.addAll(Arrays.asList(args));
		if(listArgs.contains("--help")||listArgs.contains("-?")) {
            System.out.println(USAGE_LINE);
            return;
		}
		if(listArgs.contains(CMD_LINE_OPTION_CONSOLE)) {
		    // remove(Object) deletes only the first occurrence, so a repeated "-c" is passed on to
		    // the console tool.
		    listArgs.remove(CMD_LINE_OPTION_CONSOLE);
		    if(listArgs.contains(CMD_LINE_OPTION_SEARCH_CTAPI)) {
		        listArgs.remove(CMD_LINE_OPTION_SEARCH_CTAPI);
		        CTAPILibUtil.main(listArgs.toArray(new String[0]));
		    } else {
		        LibUtil.main(listArgs.toArray(new String[0]));
		    }
		} else {
            new LibUtilGUI();
		}
	}

	/**
	 * Reports a missing commons-logging in a dialog when gui is true, or on stderr otherwise, and
	 * then rethrows so the caller stops.
	 */
	public static void checkCommonsLoggingAvailable(boolean gui) throws ClassNotFoundException {
        try {
            Class.forName(CLASSNAME_COMMONS_LOGGING_FACTORY);
            return;
        } catch (ClassNotFoundException e) {
            final String s = "Apache Commons Logging not available.\n'commons-logging.jar' and optionally 'log4j.jar'"
                + " must in directory of 'mcard.jar'.\nStarting LibUtilGUI aborted.";
            if(gui) {
                JOptionPane.showMessageDialog(null, s, "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                System.err.println(s);
            }
            throw e;
        } 
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e) {
		// Builds console-style arguments. For example, the CT-API pattern with additional
		// directories "a;b" and recursion selected gives ["-p", ".*(CT|ct).*", "-d", "a;b", "-r"].
		final List<String> listArgs = new ArrayList<String>();
		listArgs.add("-p");
		// The cast expects the String that PatternSelectListDataListener puts in place of a chosen
		// PatternSet, or text the user typed.
		listArgs.add((String) this.patternSelection.getSelectedItem());
		if (this.checkBoxAdditionalDirectories.isSelected()) {
			listArgs.add("-d");
			listArgs.add(this.panelDirectoryChooser.getDirectoriesString());
			// "-r" is added only when the recursive box is both enabled and selected.
			if (this.checkboxRecursive.isEnabled() && this.checkboxRecursive.isSelected()) {
				listArgs.add("-r");
			}
		}
        // The search runs on the calling thread, which is the event thread for a button press, and
        // the text area shows the toString of the returned object.
        if(!this.checkboxCheckCtapi.isSelected()) {
            this.txtAreaResult.setText(LibUtil.search(listArgs.toArray(new String[0])).toString());
        } else {
            this.txtAreaResult.setText(CTAPILibUtil.search(listArgs.toArray(new String[0])).toString());
        }
	}
	
    /**
     * Keeps the combo box selection a regex String by replacing a chosen PatternSet with its
     * pattern.
     */
    private final class PatternSelectListDataListener implements ListDataListener {
        PatternSelectListDataListener() {
        }

        /**
         * Guards against re-entry: the setSelectedItem call inside contentsChanged fires
         * contentsChanged again on this same listener.
         */
        private boolean ignore = false;

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
         */
        public void intervalRemoved(final ListDataEvent e) {
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
         */
        public void intervalAdded(final ListDataEvent e) {
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
         */
        public void contentsChanged(final ListDataEvent e) {
            // A String selection, whether typed or already converted, needs no change.
            if (this.ignore || String.class.isInstance(LibUtilGUI.this.patternSelection.getSelectedItem())) {
                return;
            }
            this.ignore = true;
            final PatternSet ps = (PatternSet) LibUtilGUI.this.patternSelection.getSelectedItem();
            // For example, choosing "old MCard/OCFPCSC" makes the selected item the String
            // ".*(OCF|ocf|BRIDGE|bridge|PCSC|pcsc).*".
            LibUtilGUI.this.patternSelection.setSelectedItem(ps.getPattern());
            this.ignore = false;
        }
    }
}
