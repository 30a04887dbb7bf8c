/*
 * Builds the Swing dialog used to enter credentials for one action on a host: configuring auditing
 * (an Enable tab and a Disable tab), a check, or a download. Each action button hides the dialog
 * and starts its work on a new thread, passing the dialog itself as the Credentials, so the
 * getters read whatever the fields hold when called. In the configure dialog the admin field
 * references and activeTab are swapped on each tab change, so the getters follow the visible tab.
 */
package nl.cyrofen.iseries.validator;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfigureDialog extends JDialog implements Credentials {

	public static final String CONFIGURE = "Configure";

	public static final String SSLKEY = "Download";

	public static final String ENABLE = "Enable";

	public static final String DISABLE = "Disable";

	public static final String CHECK = "check";

	/**
	 * Title prefix per action string; initialize appends the host name.
	 */
	private final static Map TITLES = new HashMap();
	
	static {
		TITLES.put(CONFIGURE, "Configure auditing on ");
		TITLES.put(SSLKEY, "Download from ");
		TITLES.put(CHECK, "Check on ");
	}

	/**
	 * Source of the host name returned by getHostName.
	 */
	private Credentials creds;

	// Admin
	private JTextField adminUsernameField;

	/**
	 * Points at the admin password field of the visible tab; each buildAdminPane call replaces it,
	 * and the getters, validation and the Cancel button use whatever it holds at the time.
	 */
	JPasswordField adminPasswordField;

	/**
	 * Admin fields built for the Disable tab, kept so the tab listener can swap them back in.
	 */
	private JTextField disableAdminUsernameField;

	private JPasswordField disableAdminPasswordField;

	// Delete options
	private JTextField delCollectUsernameField;
	JCheckBox deleteCollectUser;
	JCheckBox deleteAuditLib;

	/**
	 * Admin fields built for the Enable tab; see createConfigurePanel.
	 */
	private JTextField enableAdminUsernameField;

	private JPasswordField enableAdminPasswordField;

	// Adding user
	private JTextField collectUsernameField;

	JPasswordField collectPassword1Field;

	JPasswordField collectPassword2Field;

	JTextField quotaField;

	JCheckBox createCollectUser;

	JCheckBox enableUisCollect;

	ISeriesValidatorUI validatorUi;

	/**
	 * ENABLE or DISABLE, set only by createConfigurePanel and its tab listener; getCollectUserName
	 * picks its field by this value.
	 */
	private String activeTab;

	/**
	 * Only stores references; the public constructors build the content afterwards.
	 */
	ConfigureDialog(JFrame parentFrame, Credentials credentials,
			ISeriesValidatorUI ui) {
		super(parentFrame);
		this.creds = credentials;
		this.validatorUi = ui;
	}

	public ConfigureDialog(JFrame parentFrame, Credentials credentials,
			ISeriesValidatorUI ui, String action,
			ActionListener sslKeyActionlistener) {
		this(parentFrame, credentials, ui);
		initialize(parentFrame, credentials, action, sslKeyActionlistener);
	}

	public ConfigureDialog(JFrame parentFrame, Credentials credentials,
			ISeriesValidatorUI ui, String action) {
		this(parentFrame, credentials, ui);
		// The sslKeyActionListener field is already set here, because field initializers run
		// inside the delegated constructor before this line.
		initialize(parentFrame, credentials, action, sslKeyActionListener);
	}

	private void initialize(JFrame parentFrame, Credentials credentials,
			String action, ActionListener sslKeyActionlistener) {
		Container contentPane = makePane(action, sslKeyActionlistener);
		setContentPane(contentPane);
		setTitle(TITLES.get(action) + credentials.getHostName());
		pack();
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// Centres the dialog over the parent: a 400 wide dialog over an 800 wide frame at x=100
		// goes to 100 - (400-800)/2 = 300.
		setLocation(
				parentFrame.getX() - ((this.getWidth() - parentFrame
						.getWidth()) / 2),
				parentFrame.getY() - ((this.getHeight() - parentFrame
						.getHeight()) / 2));
		this.setResizable(false);
	}

	/**
	 * Wraps the current content in a new panel with the message as a label on top, then re-packs
	 * so the dialog grows to fit; each call adds one more wrapper.
	 */
	void addExplain(String message) {
		Container originalContentPane = getContentPane();
		JComponent newContentPane = new JPanel();
		newContentPane.setLayout(new BorderLayout());
		newContentPane.add(originalContentPane, BorderLayout.CENTER);
		newContentPane.add(new JLabel(message), BorderLayout.NORTH);
		setContentPane(newContentPane);
		pack();
	}

	/**
	 * CONFIGURE returns a tabbed panel that calls this method again for ENABLE and DISABLE; every
	 * other action yields one form with the admin pane, an optional second panel and a button row.
	 */
	private JComponent makePane(String action, ActionListener actionListener) {
		JComponent result;
		if (CONFIGURE.equals(action)) {
			result = createConfigurePanel();
		} else {
			// ENABLE and DISABLE get a second column for the collect user or delete options, so
			// the layout has five columns instead of three.
			boolean buildAddUser = ENABLE.equals(action)
					|| DISABLE.equals(action);
			FormLayout layout = new FormLayout(buildAddUser ? "7dlu, p:grow, 5dlu, p:grow, 7dlu"
					: "7dlu, p:grow, 7dlu", "7dlu, p:grow, 3dlu, p:grow, 7dlu");
			DefaultFormBuilder builder = new DefaultFormBuilder(layout);
			CellConstraints cc = new CellConstraints();
			// Every action except the download gets the Administrator title and the QSECOFR
			// default username.
			builder.add(buildAdminPane(buildAddUser || CHECK.equals(action)),
					cc.xy(2, 2, "fill,  fill"));
			if (ENABLE.equals(action)) {
				builder.add(buildAddUserPanel(), cc.xy(4, 2, "fill,  fill"));
			} else if (DISABLE.equals(action)) {
				builder.add(deleteOptionsPanel(), cc.xy(4, 2, "fill,  fill"));
			}
			JPanel buttonPanel = new JPanel();
			JButton actionButton = new JButton(action);
			// The button is labelled with the action string itself and runs the listener passed
			// in.
			actionButton.addActionListener(actionListener);
			buttonPanel.add(actionButton);
			JButton cancelButton = new JButton(new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent e) {
					// Clears whichever admin password field is current, so a cancelled password is
					// not kept for the next showing.
					adminPasswordField.setText("");
					setVisible(false);
				}
			});
			buttonPanel.add(cancelButton);
			// The button row spans both content columns when there are two, aligned to the right.
			builder.add(buttonPanel, cc.xywh(2, 4,
					buildAddUser ? 3 : 1, 1, "right, center"));
			result = builder.getPanel();
			// The name becomes the tab title when JTabbedPane.add adds this panel.
			result.setName(action);
		}
		return result;
	}

	private JComponent createConfigurePanel() {
		JPanel result = new JPanel();
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(makePane(ENABLE, enableAuditingActionListener));
		// Each makePane call rebuilds the admin fields through buildAdminPane, so they must be
		// saved right after each call, before the next call overwrites them.
		enableAdminUsernameField = adminUsernameField;
		enableAdminPasswordField = adminPasswordField;
		tabs.add(makePane(DISABLE, disableAuditingActionListener));
		disableAdminUsernameField = adminUsernameField;
		disableAdminPasswordField = adminPasswordField;
		// Swaps the shared admin field references to the selected tab, so the getters and
		// validation read that tab's input.
		tabs.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				int selectedIndex = ((JTabbedPane) e.getSource()).getSelectedIndex();
				if (selectedIndex == 0) {
					adminUsernameField = enableAdminUsernameField;
					adminPasswordField = enableAdminPasswordField;
					activeTab = ENABLE;
				} else if (selectedIndex == 1) {
					activeTab = DISABLE;
					adminUsernameField = disableAdminUsernameField;
					adminPasswordField = disableAdminPasswordField;
				}
			}

		});
		// Also set directly, since selecting the already selected first tab may fire no change
		// event.
		tabs.setSelectedIndex(0);
		activeTab = ENABLE;
		adminUsernameField = enableAdminUsernameField;
		adminPasswordField = enableAdminPasswordField;
		result.add(tabs);
		return result;
	}

	ActionListener enableAuditingActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Checkbox states are read on the event thread and copied to finals for the worker
			// thread; UIS collect only counts when the collect user is created.
			final boolean finalCreateCollectUser = createCollectUser.isSelected();
			final boolean enableUisCollectSelected = finalCreateCollectUser && enableUisCollect.isSelected();

			// Validation stops at the first failure with an error box and leaves the dialog open.
			if ("".equals(adminPasswordField.getText())) {
				JOptionPane.showMessageDialog(ConfigureDialog.this,
								"The password of the administrator is not specified.",
								"Administrator password is empty",
								JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Without a new collect user no quota is parsed and NOQUOTA is passed on.
			int quota = ManageCollectUser.NOQUOTA;
			if (finalCreateCollectUser) {
				if (!collectPassword1Field.getText().equals(
						collectPassword2Field.getText())) {
					JOptionPane
							.showMessageDialog(
									ConfigureDialog.this,
									"The two passwords for the new collect user are not the same.",
									"Passwords are not the same",
									JOptionPane.ERROR_MESSAGE);
					return;
				}
				if ("".equals(collectPassword1Field.getText())) {
					JOptionPane
							.showMessageDialog(
									ConfigureDialog.this,
									"An empty password is not allowed for the new collect user.",
									"Collect password is empty",
									JOptionPane.ERROR_MESSAGE);
					return;
				}
				String quotaString = quotaField.getText();
				// *NOMAX matches in any case; anything else must parse as an int above 0. For
				// example 16 passes, 0 fails the <= 0 test, and abc becomes INVALIDQUOTA and is
				// rejected.
				if (quotaString.toUpperCase().equals("*NOMAX")) {
					quota = ManageCollectUser.NOQUOTA;
				} else {
					int quotaInt;
					try {
						quotaInt = Integer
								.parseInt(quotaString);
					} catch (NumberFormatException nfe) {
						quotaInt = ManageCollectUser.INVALIDQUOTA;
					}
					quota = quotaInt;
					if (quotaInt == ManageCollectUser.INVALIDQUOTA
							|| quotaInt <= 0) {
						JOptionPane
								.showMessageDialog(
										ConfigureDialog.this,
										"The quota specified for the user is invalid, use an integer bigger than 0 or *NOMAX.",
										"Invalid user quota",
										JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}
			// Hidden before the work starts; ControlAuditing runs off the event thread and reads
			// the credentials back from this dialog.
			setVisible(false);
			final int finalQuota = quota;
			new Thread() {
				public void run() {
					ControlAuditing.enableAuditing(ConfigureDialog.this,
							validatorUi, finalCreateCollectUser, enableUisCollectSelected,
							finalQuota);
				}
			}.start();
		}
	};

	ActionListener disableAuditingActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Unlike enabling, no input is checked here, and the checkbox states are read inside
			// the worker thread.
			setVisible(false);
			new Thread() {
				public void run() {
					ControlAuditing.disableAuditing(ConfigureDialog.this,
							validatorUi, deleteAuditLib.isSelected(),
							deleteCollectUser.isSelected());
				}
			}.start();
		}
	};

	ActionListener sslKeyActionListener = new ActionListener() {
		// The event is final so the worker thread can pass it on to RetrieveSslKeyAction.
		public void actionPerformed(final ActionEvent e) {
			setVisible(false);
			new Thread() {
				public void run() {
					new RetrieveSslKeyAction(ConfigureDialog.this, validatorUi)
							.actionPerformed(e);
				}
			}.start();
		}
	};

	/**
	 * Creates new admin fields and stores them in the shared admin fields, replacing any earlier
	 * ones; boldTitle picks the Administrator title and QSECOFR default, otherwise the User title
	 * and an empty username.
	 */
	private JComponent buildAdminPane(boolean boldTitle) {
		FormLayout layout = new FormLayout(
				"right:p:grow(0.3), 3dlu, p:grow(0.7), right:p:grow(0.3)", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// Empty rows above and below pad the form.
		builder.append("");
		builder.nextLine();
		adminUsernameField = new JTextField(10);
		adminUsernameField.setDocument(new LimitedSizeDocument(LimitedSizeDocument.USERNAME_SIZE));
		if (boldTitle) {
			adminUsernameField.setText("QSECOFR");
		}
		// Selecting all the text lets typing replace the default username.
		adminUsernameField.setSelectionStart(0);
		adminUsernameField.setSelectionEnd(adminUsernameField.getText().length());
		builder.append("Username: ", adminUsernameField);
		builder.nextLine();
		adminPasswordField = new JPasswordField(10);
		adminPasswordField.setDocument(new LimitedSizeDocument(LimitedSizeDocument.PASSWORD_SIZE));
		builder.append("Password: ", adminPasswordField);
		builder.nextLine();
		builder.append("");
		builder.setBorder(BorderFactory.createTitledBorder(boldTitle ? "Administrator" : "User"));
		return builder.getPanel();
	}

	private JComponent buildAddUserPanel() {
		FormLayout layout = new FormLayout(
				"left:p:grow(0.3), 3dlu, p:grow(0.7), right:p:grow(0.3)", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append("");
		builder.nextLine();
		// The collect user fields stay disabled until this box is ticked; the listener below
		// enables or disables all of them together.
		createCollectUser = new JCheckBox();
		builder.append("Create collect user: ", createCollectUser);
		builder.nextLine();
		collectUsernameField = new JTextField(10);
		collectUsernameField.setEnabled(false);
		builder.append("Username: ", collectUsernameField);
		builder.nextLine();
		collectPassword1Field = new JPasswordField(10);
		collectPassword1Field.setEnabled(false);
		builder.append("Password: ", collectPassword1Field);
		builder.nextLine();
		collectPassword2Field = new JPasswordField(10);
		// Only the confirm field gets a length-limited document here; the first password field
		// gets its document through setPasswordDocument.
		collectPassword2Field.setDocument(new LimitedSizeDocument(LimitedSizeDocument.PASSWORD_SIZE));
		collectPassword2Field.setEnabled(false);
		builder.append("Password (confirm): ", collectPassword2Field);
		builder.nextLine();
		quotaField = new JTextField(10);
		// Parsed by the enable listener only when a collect user is created.
		quotaField.setText("16");
		quotaField.setEnabled(false);
		builder.append("User quota (in GB): ", quotaField);
		builder.nextLine();
		enableUisCollect = new JCheckBox();
		enableUisCollect.setEnabled(false);
		// Selected by default, but the enable listener ignores it unless the collect user is also
		// created.
		enableUisCollect.setSelected(true);
		builder.append("Enable UIS collect: ", enableUisCollect);
		builder.nextLine();
		builder.append("");
		createCollectUser.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
				collectUsernameField.setEnabled(enabled);
				collectPassword1Field.setEnabled(enabled);
				collectPassword2Field.setEnabled(enabled);
				enableUisCollect.setEnabled(enabled);
				quotaField.setEnabled(enabled);
			}
		});
		builder.setBorder(BorderFactory.createTitledBorder("Collect User"));
		return builder.getPanel();
	}

	public JPanel deleteOptionsPanel() {
		FormLayout layout = new FormLayout(
				"left:p:grow(0.3), 3dlu, p:grow(0.7), right:p:grow(0.3)", "");

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append("");
		builder.nextLine();
		deleteAuditLib = new JCheckBox();
		builder.append("Delete audit library: ", deleteAuditLib);
		builder.nextLine();
		deleteCollectUser = new JCheckBox();
		builder.append("Delete collect user: ", deleteCollectUser);
		builder.nextLine();
		delCollectUsernameField = new JTextField(10);
		delCollectUsernameField.setEnabled(false);
		builder.append("Username: ", delCollectUsernameField);
		builder.nextLine();
		// The username field is editable only while deleting the collect user is ticked.
		deleteCollectUser.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				delCollectUsernameField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		builder.setBorder(BorderFactory.createTitledBorder("Delete Options"));
		return builder.getPanel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.iseries.validator.Credentials#getHostName()
	 */
	public String getHostName() {
		return creds.getHostName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.iseries.validator.Credentials#getCollectUserName()
	 */
	public String getCollectUserName() {
		String result = null;
		// Reads the username from the panel of the active tab; null when activeTab matches neither
		// value.
		if (activeTab.equals(ENABLE)) {
			result = collectUsernameField.getText();
		} else if (activeTab.equals(DISABLE)) {
			result = delCollectUsernameField.getText();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.iseries.validator.Credentials#getCollectPassword()
	 */
	public char[] getCollectPassword() {
		// Only the first field is returned; the enable listener has already checked that it equals
		// the confirm field.
		return collectPassword1Field.getPassword();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.iseries.validator.Credentials#getAdminUserName()
	 */
	public String getAdminUserName() {
		// Reads the field currently swapped in for the visible tab.
		return adminUsernameField.getText();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.cyrofen.iseries.validator.Credentials#getAdminPassword()
	 */
	public char[] getAdminPassword() {
		return adminPasswordField.getPassword();
	}

	/**
	 * Returns AUDITLIB
	 * 
	 * @see nl.cyrofen.iseries.validator.Credentials#getAuditLib()
	 */
	public String getAuditLib() {
		return "AUDITLIB";
	}

	public void setUsernameDocument(LimitedSizeDocument document) {
		// Both fields get the same document instance, so they share one text and one length limit;
		// call only after the panels exist, since the fields are created there.
		collectUsernameField.setDocument(document);
		delCollectUsernameField.setDocument(document);
	}

	public void setPasswordDocument(LimitedSizeDocument document) {
		// Replaces the document on the first collect password field only; the confirm field keeps
		// the one set in buildAddUserPanel.
		collectPassword1Field.setDocument(document);
	}
	
}
