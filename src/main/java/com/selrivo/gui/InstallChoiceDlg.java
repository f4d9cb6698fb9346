/*
 * Shows a modal, non-resizable dialog that asks which program to install and reports the answer
 * through the static MY_CHOICE field. It offers three mutually exclusive radio buttons and
 * Nastavi/Opoziv buttons. The public constructor builds the window through the private one, which
 * sets the look and feel, lays out the components and packs the window, and show then centers it
 * on screen. Because the dialog is modal, setVisible(true) blocks until a button hides and
 * disposes it. The caller then reads MY_CHOICE: 1, 2 or 3 for the chosen program, or -1 after
 * Opoziv.
 */
package com.selrivo.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

public class InstallChoiceDlg extends JDialog implements ActionListener {
	/**
	 * Shared by all instances. Closing by Escape or the window's close box leaves it unchanged, so
	 * a caller reads -1 only if nothing set it earlier or Opoziv was pressed.
	 */
	public static int MY_CHOICE = -1;
	public static final int MY_CHOICE_UGO = 1;
	public static final int MY_CHOICE_FAK = 2;
	public static final int MY_CHOICE_UGO7 = 3;
	private JRadioButton rdbtnProgramZaFakturiranje = null;
	private JRadioButton rdbtnProgramZaUgostiteljstvo = null;
	private JRadioButton rdbtnProgramZaUgostiteljstvo7 = null;
	private ButtonGroup group = new ButtonGroup();

	
	/**
	 * Passes a null owner, so the modal dialog has no parent window; the icon is loaded from the
	 * classpath after the window is built.
	 */
	public InstallChoiceDlg() {
		this(null);
		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(InstallChoiceDlg.class.getResource("/com/selrivo/images/v4.gif")));
	}

	private InstallChoiceDlg(Dialog aOwner) {
		super(aOwner, "ACMEWARE\u00ae: izbor programa", true);
		// The look and feel is set before initComponents so that the components created there use
		// it; on failure an error box is shown and the dialog is built with the current look and
		// feel.
		try {
			UIManager
					.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(),
					"Greška", JOptionPane.ERROR_MESSAGE);
		}
		initComponents();
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	private void initComponents() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		JPanel root = new JPanel();
		root.setBorder(new EmptyBorder(5, 5, 0, 5));

		// map Escape to the "close" action key
		InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		inputMap.put(esc, "close");
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus; the action only
		// disposes the window, so MY_CHOICE keeps its previous value.
		root.getActionMap().put("close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		setContentPane(root);

		GridBagLayout gbl_root = new GridBagLayout();
		// One fixed 384-pixel column and four rows: three 23-pixel rows for the radio buttons and
		// a 58-pixel row for the button panel.
		gbl_root.columnWidths = new int[] { 384, 0 };
		gbl_root.rowHeights = new int[] { 23, 23, 23, 58, 0 };
		gbl_root.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
		gbl_root.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		root.setLayout(gbl_root);

		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		final JButton btnContinue = new JButton();
		btnContinue.setText("Nastavi");
		btnContinue.addActionListener(this);
		buttonPanel.add(btnContinue);

		final JButton btnCancel = new JButton();
		btnCancel.setText("Opoziv");
		btnCancel.addActionListener(this);

		rdbtnProgramZaUgostiteljstvo = new JRadioButton("Instalacija programa za ugostiteljstvo");
		rdbtnProgramZaUgostiteljstvo.setHorizontalAlignment(SwingConstants.LEFT);
		// Preselected, and all three radio buttons join the same ButtonGroup, so exactly one is
		// selected when Nastavi is pressed.
		rdbtnProgramZaUgostiteljstvo.setSelected(true);
		GridBagConstraints gbc_rdbtnProgramZaUgostiteljstvo = new GridBagConstraints();
		gbc_rdbtnProgramZaUgostiteljstvo.anchor = GridBagConstraints.WEST;
		gbc_rdbtnProgramZaUgostiteljstvo.insets = new Insets(0, 0, 5, 0);
		gbc_rdbtnProgramZaUgostiteljstvo.gridx = 0;
		gbc_rdbtnProgramZaUgostiteljstvo.gridy = 0;
		root.add(rdbtnProgramZaUgostiteljstvo, gbc_rdbtnProgramZaUgostiteljstvo);
		group.add(rdbtnProgramZaUgostiteljstvo);

		rdbtnProgramZaFakturiranje = new JRadioButton("Instalacija programa za fakturiranje");
		GridBagConstraints gbc_rdbtnProgramZaFakturiranje = new GridBagConstraints();
		gbc_rdbtnProgramZaFakturiranje.anchor = GridBagConstraints.WEST;
		gbc_rdbtnProgramZaFakturiranje.insets = new Insets(0, 0, 5, 0);
		gbc_rdbtnProgramZaFakturiranje.gridx = 0;
		gbc_rdbtnProgramZaFakturiranje.gridy = 1;
		root.add(rdbtnProgramZaFakturiranje, gbc_rdbtnProgramZaFakturiranje);
		group.add(rdbtnProgramZaFakturiranje);
		
		rdbtnProgramZaUgostiteljstvo7 = new JRadioButton("Instalacija programa za ugostiteljstvo ver. 7.0 64/32-bit");
		GridBagConstraints gbc_rdbtnProgramZaUgostiteljstvo7 = new GridBagConstraints();
		gbc_rdbtnProgramZaUgostiteljstvo7.anchor = GridBagConstraints.WEST;
		gbc_rdbtnProgramZaUgostiteljstvo7.insets = new Insets(0, 0, 5, 0);
		gbc_rdbtnProgramZaUgostiteljstvo7.gridx = 0;
		gbc_rdbtnProgramZaUgostiteljstvo7.gridy = 2;
		root.add(rdbtnProgramZaUgostiteljstvo7, gbc_rdbtnProgramZaUgostiteljstvo7);
		group.add(rdbtnProgramZaUgostiteljstvo7);		

		buttonPanel.add(btnCancel);
		// Enter triggers Opoziv, not Nastavi, so pressing Enter cancels and sets MY_CHOICE to -1.
		getRootPane().setDefaultButton(btnCancel);

		GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
		gbc_buttonPanel.anchor = GridBagConstraints.EAST;
		gbc_buttonPanel.gridx = 0;
		gbc_buttonPanel.gridy = 3;
		root.add(buttonPanel, gbc_buttonPanel);
	}

	/**
	 * AWT routes setVisible(true) through this show() override, so the window is centered each
	 * time it is displayed.
	 */
	@Override
	public void show() {
		// place the dialog in the center of the screen.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Relies on pack() in the constructor having set the size; for example, a 400-pixel-wide
		// window on a 1920-pixel-wide screen gets x = (1920 - 400) / 2 = 760.
		Rectangle window = getBounds();
		window.x = (screen.width - window.width) / 2;
		window.y = (screen.height - window.height) / 2;
		setBounds(window);
		super.show();
	}

	/**
	 * Opens the dialog on its own, without reading MY_CHOICE afterwards.
	 */
	public static void main(final String[] args) {
		InstallChoiceDlg installChoiceDlg = new InstallChoiceDlg();
		installChoiceDlg.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JButton) {
			JButton button = (JButton) e.getSource();
			// Buttons are told apart by their label, so renaming Nastavi here or in initComponents
			// breaks the match; any other button, which here is only Opoziv, sets -1.
			if (button.getText().equalsIgnoreCase("Nastavi")) {
				if (rdbtnProgramZaFakturiranje.isSelected()) {
					MY_CHOICE = MY_CHOICE_FAK;
				} else if (rdbtnProgramZaUgostiteljstvo.isSelected()) {
					MY_CHOICE = MY_CHOICE_UGO;
				} else if (rdbtnProgramZaUgostiteljstvo7.isSelected()) {
					MY_CHOICE = MY_CHOICE_UGO7;
				}
			} else {
				MY_CHOICE = -1;
			}
			// Hiding the dialog ends the modal block in the caller's setVisible(true); dispose
			// then releases the window.
			this.setVisible(false);
			this.dispose();
		}
	}
}
