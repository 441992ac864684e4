/*
 * Panel that pairs an item's name label with a combo box for choosing a count. Opening the combo
 * box's popup prints the item's formatted details through the owning frame.
 */
package dorraria.gui;

import java.awt.Color;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import dorraria.PSItem;

public class MyComboBoxForUsableCount extends javax.swing.JPanel {

	private javax.swing.JComboBox jComboBox1;
	private javax.swing.JLabel jLabel1;

	private PSFrame frame;
	/**
	 * Set only by the three-argument constructor. The popup handler reads both this and frame.
	 */
	public PSItem item;

	public MyComboBoxForUsableCount() {
		initComponents();
	}

	public void setLabelForeground(Color fore) {
		jLabel1.setForeground(fore);
	}

	/** Creates new form MyComboBoxForUsableCount */
	public MyComboBoxForUsableCount(PSFrame frame, PSItem item, int defaultValue) {
		initComponents();
		this.frame = frame;
		this.item = item;
		setLabel(item.name);
		setValue(defaultValue);
	}

	/**
	 * Gives 22 entries: 0 through 20, then "∞", which carries Integer.MAX_VALUE.
	 */
	public ComboBoxModel createNumberModel() {
		int minValue = 0;
		int maxValue = 20;
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = minValue; i <= maxValue; i++) {
			model.addElement(new MyComboBoxElement(String.valueOf(i), i));
		}
		model.addElement(new MyComboBoxElement("∞", Integer.MAX_VALUE));
		return model;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jLabel1 = new javax.swing.JLabel();
		jComboBox1 = new javax.swing.JComboBox();

		setLayout(new java.awt.GridBagLayout());

		jLabel1.setText("jLabel1");
		jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jLabel1MouseClicked(evt);
			}
		});
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		add(jLabel1, gridBagConstraints);

		jComboBox1.setModel(createNumberModel());
		jComboBox1.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			@Override
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
			}

			@Override
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
				jComboBox1PopupMenuWillBecomeVisible(evt);
			}
		});
		jComboBox1.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jComboBox1ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		add(jComboBox1, gridBagConstraints);

	}

	private void jComboBox1ActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void jLabel1MouseClicked(java.awt.event.MouseEvent evt) {
	}

	private void jComboBox1PopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
		// Runs every time the list is about to open, so the details are printed again on each
		// open.
		frame.doPrintTextArea(item.getFormatted(), "アイテム詳細");
	}

	// -- public methods -------------------------------------------------------

	public String getLabel() {
		return jLabel1.getText();
	}

	public void setLabel(String label) {
		jLabel1.setText(label);
	}

	public int getValue() {
		// The selected element's number is read through MyComboBoxUtil, with 0 passed as the
		// fallback argument.
		return MyComboBoxUtil.getComboSelectedInt(jComboBox1, 0);
	}

	public void setValue(int num) {
		MyComboBoxUtil.setComboSelectedInt(jComboBox1, num);
	}
}
