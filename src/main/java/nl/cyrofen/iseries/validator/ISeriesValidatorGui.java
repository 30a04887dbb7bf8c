package nl.cyrofen.iseries.validator;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.SkyBluerTahoma;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A swing Graphical User Interface for iSeriesValidator
 * 
 * 
 */
public class ISeriesValidatorGui implements ISeriesValidatorUI, Credentials {

    /**
     * Debug switch for the GUI.
     */
    static final boolean GUIDEBUG = false;

    /**
     * The Application Frame of the program
     */
    private final JFrame baseframe = new JFrame();

    /**
     * The worker that do the actual work for this program
     */
    private ISeriesValidatorWorker worker;

    /**
     * This button opens the dialog to download the certificate from the
     * iSeries.
     */
    JButton retrieveCertificateButton = null;

    /**
     * This button configures the audit settings to configure the iSeries
     * correctly.
     */
    private JButton configureAuditButton = null;

    /**
     * Field that contains the iSeries Hostname.
     */
    private JTextField systemField = null;

    /**
     * Field that contains the username to collect the eventlog with.
     */
    private JTextField usernameField = null;

    /**
     * Field that contains the password to collect the eventlog with.
     */
    private JPasswordField passwordField = null;

    /**
     * This button runs the checks to see if the iSeries is configured
     * correctly.
     */
    private JButton verifyButton = null;

    /**
     * This part contains the outputlog of the program.
     */
    private JTextPane resultPane;

    /**
     * The amount of results that is already received from the worker thread.
     * This can be compared with the amount of results the worker already has
     * produce to see if more results need to be sent.
     */
    private int amountResultsReceived = 0;

    /**
     * This checkbox indicates if a secure connection may be downgraded to an
     * unsecure connection.
     * 
     * Default is that downgrading is not allowed.
     */
    JCheckBox allowInsecureCheckBox = new JCheckBox();

    /**
     * Create the GUI.
     * 
     * @param worker
     *            The workerclass to be used to run the actual checks.
     */
    public ISeriesValidatorGui(ISeriesValidatorWorker worker) {
	// The GUI is registered as observer before any check can run, so no RUNCHECKFINISHED
	// notification is missed.
	worker.addObserver(this);
	this.worker = worker;

	// The look and feel must be installed before buildInterface creates components, because
	// components made earlier keep the previous look.
	configureUI();
	buildInterface();
    }

    /**
     * Set the displays correctly.
     */
    private void configureUI() {
	UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
	try {
	    PlasticLookAndFeel.setMyCurrentTheme(new SkyBluerTahoma());

	    UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
	} catch (Exception ex) {
	    // A failing theme is not fatal; the program continues with the default look and feel.
	    System.err.println("Can't set look & feel:" + ex);
	}
    }

    /**
     * Build the interface
     */
    private void buildInterface() {
	JComponent contentPane = buildContentPane();

	baseframe.setContentPane(contentPane);
	baseframe.setTitle("iSeries Validator");
	// Closing the window exits at once, without the confirmation the Exit button asks for.
	baseframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	baseframe.pack();
	// Centering must follow pack(), because the frame has no size before that.
	locateOnScreen(baseframe);
	baseframe.setVisible(true);
    }

    /**
     * Place frame at the center of the screan.
     * 
     * @param f
     */
    private void locateOnScreen(Frame f) {
	// Example: a 1920x1080 screen and an 800x600 frame give the location (560, 240).
	Dimension paneSize = f.getSize();
	Dimension screenSize = f.getToolkit().getScreenSize();
	f.setLocation((screenSize.width - paneSize.width) / 2,
		(screenSize.height - paneSize.height) / 2);
    }

    /**
     * Build the general usage content panel.
     * 
     * @return The Content pane to use for the program.
     */
    private JComponent buildContentPane() {
	// Row 6 holds the result area: at least 100dlu high, and it takes all extra height when the
	// window grows.
	FormLayout layout = new FormLayout("7dlu, 310dlu:grow, 7dlu",
		"7dlu, p, 3dlu, p, 3dlu, 100dlu:grow, 3dlu, p, 7dlu");
	DefaultFormBuilder builder = new DefaultFormBuilder(layout);

	JButton exitButton = new JButton("Exit");
	exitButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// The program exits only on Yes; No or closing the dialog leaves it running.
		if (JOptionPane.showConfirmDialog(null,
			"Do you want to close this program?", "Confirm exit",
			JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION)
		    System.exit(0);
	    }
	});

	CellConstraints cc = new CellConstraints();
	builder.add(buildSystemPanel(), cc.xy(2, 2, "fill,  fill"));
	builder.add(buildVerifyPanel(), cc.xy(2, 4, "fill,  fill"));
	builder.add(buildResultArea(), cc.xy(2, 6, "fill,  fill"));
	builder.add(exitButton, cc.xy(2, 8, "right, fill"));

	return builder.getPanel();
    }

    /**
     * Build the panel to ask for the iSeries Data.
     * 
     * @return the Component to display.
     */
    private Component buildSystemPanel() {
	// The label column takes 30% of any extra width and the field column 70%.
	FormLayout layout = new FormLayout(
		"right:p:grow(0.3), 3dlu, left:p:grow(0.7)", "");
	DefaultFormBuilder builder = new DefaultFormBuilder(layout);
	// An empty row gives spacing above the first field.
	builder.append("");
	builder.nextLine();

	systemField = new JTextField(24);
	final Document systemDocument = systemField.getDocument();
	systemDocument.addDocumentListener(new DocumentListener() {

	    // Attribute changes do not affect whether a system name exists.
	    public void changedUpdate(DocumentEvent e) {
		// Nothing to do
	    }

	    // An insertion always leaves text, so the buttons may be enabled.
	    public void insertUpdate(DocumentEvent e) {
		setEnabled(true);
	    }

	    public void removeUpdate(DocumentEvent e) {
		// The buttons stay enabled only while some text remains after the removal.
		setEnabled(systemDocument.getLength() != 0);
	    }
	});

	builder.append("System Name: ", systemField);
	builder.nextLine();

	collectUsernameDocument = new LimitedSizeDocument(
		LimitedSizeDocument.USERNAME_SIZE);
	usernameField = new JTextField(collectUsernameDocument.getMaxSize());
	// The limited document replaces the default one, so the size limit applies to everything typed
	// or set.
	usernameField.setDocument(collectUsernameDocument);
	// The default text is set after setDocument, so it also goes through the size limit.
	usernameField.setText("TCIM");
	usernameField.setSelectionEnd(usernameField.getText().length());
	builder.append("Userid: ", usernameField);
	builder.nextLine();

	collectPasswordDocument = new LimitedSizeDocument(
		LimitedSizeDocument.PASSWORD_SIZE);
	passwordField = new JPasswordField(
		collectPasswordDocument.getMaxSize());
	passwordField.setDocument(collectPasswordDocument);
	builder.append("Password: ", passwordField);
	builder.nextLine();

	// This replaces the checkbox created at the field; the action reads the field, so it refers to
	// this instance.
	allowInsecureCheckBox = new JCheckBox(new AbstractAction(
		"Allow insecure connections") {
	    public void actionPerformed(ActionEvent e) {
		// Downloading a certificate is pointless when insecure connections are allowed. Unchecking
		// re-enables the button only when a system name is present.
		if (allowInsecureCheckBox.isSelected()) {
		    retrieveCertificateButton.setEnabled(false);
		} else if (systemDocument.getLength() > 0) {
		    retrieveCertificateButton.setEnabled(true);
		}
	    }

	});
	allowInsecureCheckBox.setSelected(false);
	builder.append("", allowInsecureCheckBox);
	builder.nextLine();

	builder.append("");

	builder.setBorder(BorderFactory
		.createTitledBorder("iSeries event source properties"));

	return builder.getPanel();
    }

    /**
     * Build the panel to configure the iSeries as correctly as possible.
     * 
     * @return the Panel to display
     */
    private Component buildVerifyPanel() {
	FormLayout layout = new FormLayout(
		"2dlu, left:p:grow(1.0), 5dlu, fill:p, 2dlu",
		"2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu");
	// Rows 2, 4 and 6 hold the three steps and are kept at equal height.
	layout.setRowGroups(new int[][] { { 2, 4, 6 } });
	DefaultFormBuilder builder = new DefaultFormBuilder(layout);
	builder.setDefaultDialogBorder();

	CellConstraints cc = new CellConstraints();

	// *******************************************************
	// Step 1. Download CA Certificate
	// *******************************************************
	builder
		.add(
			new JLabel(
				"<HTML><B>Step 1.</B> The iSeries eventsource can use the Secure Sockets <BR>"
					+ "Layer (SSL) to set up secure communication. This requires a <BR>"
					+ "CA certificate</HTML>"), cc.xy(2, 2));
	retrieveCertificateButton = new JButton(new AbstractAction(
		"Download certificate") {
	    public void actionPerformed(ActionEvent ae) {
		retrieveSslKey();
	    }
	});
	builder.add(retrieveCertificateButton, cc.xy(4, 2));
	// All three step buttons start disabled until a system name is typed, because setEnabled(true)
	// runs only from the system field listener.
	retrieveCertificateButton.setEnabled(false);

	// *******************************************************
	// Step 2. Configure iSeries auditing.
	// *******************************************************
	builder
		.add(
			new JLabel(
				"<HTML><B>Step 2.</B> To collect auditlog data from iSeries, it needs to be <BR>"
					+ "configured to keep an auditlog. The permission on this auditlog<BR>"
					+ "needs to allow access to the collect user.</HTML>"),
			cc.xy(2, 4));
	configureAuditButton = new JButton(new AbstractAction(
		"Configure auditing") {
	    public void actionPerformed(ActionEvent ae) {
		configureAuditing();
	    }
	});
	builder.add(configureAuditButton, cc.xy(4, 4));
	configureAuditButton.setEnabled(false);

	// *******************************************************
	// Step 3. Run verifyer.
	// *******************************************************
	verifyButton = new JButton("Check collect");
	verifyButton.setEnabled(false);
	verifyButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		runChecks();
	    }
	});
	builder
		.add(
			new JLabel(
				"<HTML><B>Step 3.</B> To ensure a succesfull collect, you can check if your <BR>"
					+ "iSeries is configured correctly.</HTML>"),
			cc.xy(2, 6));
	builder.add(verifyButton, cc.xy(4, 6));

	builder
		.setBorder(BorderFactory.createTitledBorder("Configure iSeries"));

	return builder.getPanel();
    }

    /**
     * Run the checks against the iSeries regarding to the setingsgui.
     */
    protected void runChecks() {
	// The log and the received-results counter are cleared before the run starts, so the results
	// of check 0 onward are written from the top.
	resetResult();
	// Busy disables all buttons and fields until update() sees every check finished.
	setBusy(true);
	worker.doChecks(this, getHostName(), getCollectUserName(),
		getCollectPassword());
    }

    /**
     * Build the result field.
     * 
     * @return The result field. Changes in the data may be displayed here.
     */
    private Component buildResultArea() {
	resultPane = new JTextPane();
	StyledDocument doc = (StyledDocument) resultPane.getDocument();

	// Fill pane with whitespace
	try {
	    doc.insertString(0, "\n\n\n\n\n", attributeSetNormal);
	} catch (BadLocationException e) {
	    logError(e.getMessage());
	}

	resultPane.setEditable(false);
	JScrollPane resultScroll = new JScrollPane(resultPane);
	resultScroll.setBorder(BorderFactory.createTitledBorder("Results"));
	return resultScroll;
    }

    /**
     * Reset the log to it's default settings.
     */
    private void resetResult() {
	// Text and counter must be reset together, or update() would skip or repeat results.
	resultPane.setText("");
	amountResultsReceived = 0;
    }

    /**
     * @see java.util.Observer#update(java.util.Observable,
     *      java.lang.Object)
     */
    public void update(Observable o, Object arg) {
	// Only RUNCHECKFINISHED is handled; ENABLECHECKSCHANGED and other arguments are ignored.
	ISeriesValidatorWorker worker = (ISeriesValidatorWorker) o;

	if (arg == ISeriesValidatorWorker.RUNCHECKFINISHED) {
	    int amountChecksFinished = worker.getAmountChecksFinished();

	    StyledDocument doc = (StyledDocument) resultPane.getDocument();
	    // This catches up on every check finished since the last update, in order. If two checks
	    // finished before this call, both are written now.
	    while (amountResultsReceived < amountChecksFinished) {
		writeResultMessage(worker, doc, amountResultsReceived);
		amountResultsReceived++;
	    }

	    // The summary is written and the busy state cleared only once the finished count reaches
	    // the total number of checks.
	    if (amountChecksFinished == worker.size()) {
		if (worker.isCompatible()) {
		    try {
			doc
				.insertString(
					doc.getLength(),
					"This system is compatible with the iSeries Remote event source",
					attributeSetOk);
		    } catch (BadLocationException e) {
			logError(e.getMessage());
		    }
		} else {
		    try {
			doc
				.insertString(
					doc.getLength(),
					"This system is not guaranteed to be compatible with the iSeries Remote event source",
					attributeSetError);
		    } catch (BadLocationException e) {
			logError(e.getMessage());
		    }
		}
		setBusy(false);
	    }
	}
    }

    /**
     * Write the result of a single check to the document.
     */
    private void writeResultMessage(ISeriesValidatorWorker worker,
	    StyledDocument doc, int line) {
	boolean didRun = worker.getDidRun(line);
	boolean checkPassed = worker.getCheckPassed(line);
	String resultMessage = worker.getResultMessage(line);

	try {
	    // A check that did not run shows its name instead of its result message.
	    if (didRun) {
		if (checkPassed)
		    doc.insertString(doc.getLength(), "PASS:\t", attributeSetOk);
		else
		    doc.insertString(doc.getLength(), "WARN:\t", attributeSetWarn);
		doc.insertString(doc.getLength(), resultMessage + br,
			attributeSetNormal);
	    } else {
		doc.insertString(doc.getLength(), "SKIPPED:\t"
			+ worker.getCheckNames(line) + " test" + br,
			attributeSetNormal);
	    }
	    // Moving the caret to the end keeps the newest line in view.
	    resultPane.setCaretPosition(doc.getLength());
	} catch (BadLocationException e) {
	    logError(e.getMessage());
	}
    }

    /**
     * Get the iSeries host name.
     */
    public String getHostName() {
	return this.systemField.getText();
    }

    /**
     * Get the collect username.
     */
    public String getCollectUserName() {
	return this.usernameField.getText();
    }

    /**
     * Get the collect password.
     */
    public char[] getCollectPassword() {
	return this.passwordField.getPassword();
    }

    /**
     * Get the admin username
     * 
     * @see nl.cyrofen.iseries.validator.Credentials#getAdminUserName()
     */
    public String getAdminUserName() {
	return this.usernameField.getText();
    }

    /**
     * Get the admin password
     * 
     * @see nl.cyrofen.iseries.validator.Credentials#getAdminPassword()
     */
    public char[] getAdminPassword() {
	return this.passwordField.getPassword();
    }

    /**
     * Decides if insecure connections are defaulted to be allowed.
     * 
     * In this GUI, that is based on the allowInsecureCheckBox
     * 
     * @see nl.cyrofen.iseries.validator.ISeriesValidatorUI#allowInsecureConnection()
     */
    public boolean allowInsecureConnection() {
	return allowInsecureCheckBox.isSelected();
    }

    /**
     * Ask the user if it is allowed to use an insecure connection.
     * 
     * @see nl.cyrofen.iseries.validator.ISeriesValidatorUI#requestAllowInsecureConnection(java.lang.String)
     */
    public boolean requestAllowInsecureConnection(String message) {
	// The dialog offers OK and Cancel. OK counts as consent because OK_OPTION and YES_OPTION share
	// the value 0.
	int result = JOptionPane.showOptionDialog(baseframe, message,
		"Use plain connection?", JOptionPane.OK_CANCEL_OPTION,
		JOptionPane.PLAIN_MESSAGE, null, null, baseframe);

	return result == JOptionPane.YES_OPTION;
    }

    /**
     * The field that is editable to query the root credentials.
     */
    ConfigureDialog rootDialog = null;

    /**
     * Ask the user for root credentials
     * 
     * @see nl.cyrofen.iseries.validator.ISeriesValidatorUI#requestRootCredentials(java.lang.String)
     */
    public String[] requestRootCredentials(String message) {
	// The listener reads the rootDialog field, so the field must be assigned before the dialog can
	// be shown.
	rootDialog = new ConfigureDialog(baseframe, this, this, ConfigureDialog.CHECK,
		new ActionListener() {
		    public void actionPerformed(ActionEvent ae) {
			// Close the rootDialog
			rootDialog.setVisible(false);
		    }

		});
	rootDialog.addExplain(message);

	rootDialog.setModal(true);
	// A modal show() blocks until the listener hides the dialog, so the credentials are read only
	// after the user has finished.
	rootDialog.show();

	// Position 0 holds the username and position 1 the password, as ISeriesValidatorUI requires.
	return new String[] { rootDialog.getAdminUserName(),
		new String(rootDialog.getAdminPassword()) };
    }

    /**
     * {@inheritDoc}
     */
    public void clearLog() {
	resetResult();
    }

    /**
     * {@inheritDoc}
     */
    public void logMessage(String message) {
	log(message, attributeSetNormal);
    }

    /**
     * {@inheritDoc}
     */
    public void logSuccess(String message) {
	log(message, attributeSetOk);
    }

    /**
     * {@inheritDoc}
     */
    public void logWarning(String message) {
	log(message, attributeSetWarn);
    }

    /**
     * {@inheritDoc}
     */
    public void logError(String message) {
	log(message, attributeSetError);
    }

    /**
     * {@inheritDoc}
     */
    public void logError(String message, String[] details) {
	logError(message);
	// Each detail is written as a separate error line, indented by one space; details must not be
	// null.
	for (int i = 0; i < details.length; i++) {
	    logError(" " + details[i]);
	}
    }

    /**
     * 
     * @param message
     * @param attributeSet
     */
    private void log(String message, AttributeSet attributeSet) {
	StyledDocument doc = (StyledDocument) resultPane.getDocument();
	try {
	    doc.insertString(doc.getLength(), message + br, attributeSet);
	    resultPane.setCaretPosition(doc.getLength());
	} catch (BadLocationException e) {
	    logError(e.getMessage());
	}
    }

    /**
     * In case the auditing dialog is not closed you can use this one to close
     * it.
     */
    ConfigureDialog auditingDialog = null;

    /**
     * Handel Audit configuration request from user.
     * 
     * This request is called by the auditButton's actionListener
     * 
     * @see nl.cyrofen.iseries.validator.ISeriesValidatorUI#configureAuditing()
     */
    public void configureAuditing() {
	// Close the previous auditingDialog
	if (auditingDialog != null) {
	    // The audit dialog and the certificate dialog share this field, so opening either one
	    // hides the other.
	    auditingDialog.setVisible(false);
	}

	// Open a new auditingDialog
	auditingDialog = new ConfigureDialog(baseframe, this, this, ConfigureDialog.CONFIGURE);
	// The dialog edits the same documents as the main username and password fields, so values stay
	// in sync both ways.
	auditingDialog.setUsernameDocument(this.collectUsernameDocument);
	auditingDialog.setPasswordDocument(this.collectPasswordDocument);
	auditingDialog.setVisible(true);
    }

    /**
     * {@inheritDoc}
     */
    public String getAuditLib() {
	// Not Audit library configuration ability in this Panel.
	return "AUDITLIB";
    }

    /**
     * Open the dialog to download a new key from the iSeries.
     */
    public void retrieveSslKey() {
	if (auditingDialog != null) {
	    auditingDialog.setVisible(false);
	}

	// Open a new auditingDialog
	auditingDialog = new ConfigureDialog(baseframe, this, this, ConfigureDialog.SSLKEY);
	auditingDialog.setVisible(true);
    }

    /**
     * If this value is true, The worker is busy, and other requests from this
     * GUI cannot be processed.
     */
    private boolean busy = false;

    /**
     * Set the Busy state.
     * 
     * @see nl.cyrofen.iseries.validator.ISeriesValidatorUI#setBusy(boolean)
     */
    public void setBusy(boolean busy) {
	this.busy = busy;
	// Buttons need a system name and an idle worker; fields depend only on the busy state.
	enableButtons(this.enabled && !this.busy);
	enableFields(!this.busy);
    }

    /**
     * Set the enabled state, which depends on a system name being provided.
     * 
     * @param enabled
     *                the enabled to set
     */
    private void setEnabled(boolean enabled) {
	this.enabled = enabled;
	// Fields are left alone, so typing a system name never re-enables fields during a run.
	enableButtons(this.enabled && !this.busy);
    }

    /**
     * @param enable
     */
    private void enableFields(boolean enable) {
	allowInsecureCheckBox.setEnabled(enable);
	systemField.setEnabled(enable);
	usernameField.setEnabled(enable);
	passwordField.setEnabled(enable);
    }

    /**
     * @param enable
     */
    private void enableButtons(boolean enable) {
	configureAuditButton.setEnabled(enable);
	// The certificate button is also kept off while insecure connections are allowed.
	retrieveCertificateButton
		.setEnabled(enable && !allowInsecureCheckBox.isSelected());
	verifyButton.setEnabled(enable);
    }

    /**
     * If this field is true, a system name has been provided, so the buttons
     * may be usable when the system is not busy.
     * 
     * The Default value is false, so the user first needs to provide data.
     */
    private boolean enabled;

    /**
     * Line separator of this platform.
     */
    private static String br;
    /**
     * Textcolor for non-coloring.
     */
    private static SimpleAttributeSet attributeSetNormal;
    /**
     * Textcolor for good results.
     */
    private static SimpleAttributeSet attributeSetOk;
    /**
     * Textcolor for warning results.
     */
    private static SimpleAttributeSet attributeSetWarn;
    /**
     * Textcolor for error results.
     */
    private static SimpleAttributeSet attributeSetError;
    static {
	try {
	    // A SecurityException or other failure falls back to a plain newline.
	    ISeriesValidatorGui.br = System.getProperty("line.separator");
	} catch (Exception e) {
	    ISeriesValidatorGui.br = "\n";
	}

	ISeriesValidatorGui.attributeSetNormal = new SimpleAttributeSet();
	StyleConstants.setAlignment(ISeriesValidatorGui.attributeSetNormal,
		StyleConstants.ALIGN_LEFT);

	ISeriesValidatorGui.attributeSetOk = new SimpleAttributeSet();
	// Green for passed checks, orange for warnings, red for errors; every set is left aligned.
	StyleConstants.setForeground(ISeriesValidatorGui.attributeSetOk,
		new Color(0, 128, 0));
	StyleConstants.setAlignment(ISeriesValidatorGui.attributeSetOk,
		StyleConstants.ALIGN_LEFT);

	ISeriesValidatorGui.attributeSetWarn = new SimpleAttributeSet();
	StyleConstants.setForeground(ISeriesValidatorGui.attributeSetWarn,
		new Color(255, 153, 0));
	StyleConstants.setAlignment(ISeriesValidatorGui.attributeSetWarn,
		StyleConstants.ALIGN_LEFT);

	ISeriesValidatorGui.attributeSetError = new SimpleAttributeSet();
	StyleConstants.setForeground(ISeriesValidatorGui.attributeSetError,
		Color.RED);
	StyleConstants.setAlignment(ISeriesValidatorGui.attributeSetError,
		StyleConstants.ALIGN_LEFT);
    }

    /**
     * Username with limited size
     */
    private LimitedSizeDocument collectUsernameDocument;

    /**
     * Password with limited size
     */
    private LimitedSizeDocument collectPasswordDocument;
}
