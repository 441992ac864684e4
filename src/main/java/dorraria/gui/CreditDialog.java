/*
 * Dialog showing a read-only credits text, built from the repository's game name and
 * Engine.VERSION, in a scroll pane, with a Close button underneath.
 */
package dorraria.gui;

import dorraria.Engine;
import dorraria.csv.Repository;

public class CreditDialog extends javax.swing.JDialog {

	/**
	 * Creates new form CreditDialog
	 */
	public CreditDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Called after pack in initComponents, so this fixed size replaces the packed size.
		this.setSize(330, 500);
		// A null component centers the dialog on the screen rather than on the parent.
		this.setLocationRelativeTo(null);
	}

	private javax.swing.JButton jButton1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextArea1;

	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextArea1 = new javax.swing.JTextArea();
		jButton1 = new javax.swing.JButton();

		// The window's close box disposes the dialog, whereas the Close button only hides it
		// through setVisible(false).
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new java.awt.GridBagLayout());

		jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Credit"));
		jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

		jTextArea1.setColumns(20);
		jTextArea1.setEditable(false);
		jTextArea1.setRows(5);
		jTextArea1.setText(getCreditText());
		jScrollPane1.setViewportView(jTextArea1);

		jPanel1.add(jScrollPane1);

		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		// The credit panel takes all spare space in both directions, and the button in row 1 keeps
		// its natural size.
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(jPanel1, gridBagConstraints);

		jButton1.setText("Close");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		getContentPane().add(jButton1, gridBagConstraints);

		pack();
	}

	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		setVisible(false);
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Builds a standalone instance on the event thread. Closing its window ends the JVM.
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				CreditDialog dialog = new CreditDialog(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Each line ends with a newline, and a blank line follows the version and the final entry.
	 */
	public String getCreditText() {
		StringBuilder builder = new StringBuilder();
		final String LF = "\n";
		builder.append(Repository.getResource().nameOfGame()).append(" DorraRia ");
		builder.append(Engine.VERSION).append(LF);
		builder.append(LF);
		builder.append("-基本探索アルゴリズム:").append(LF);
		builder.append("   頑シミュホームページの解説を元にしています。").append(LF);
		builder.append("-防具/装飾品、スキル、お守り CSV:").append(LF);
		builder.append("   2ch.net").append(LF);
		builder.append("-Java/OS/GTKテーマ:").append(LF);
		builder.append("   java community").append(LF);
		builder.append("-カラーテーマ:").append(LF);
		builder.append("   contributor@credits.example").append(LF);
		builder.append("-防御順検索:").append(LF);
		builder.append("   contributor@credits.example").append(LF);
		builder.append("-スキル+1:").append(LF);
		builder.append("   contributor@credits.example").append(LF);
		builder.append("-装飾品検索:").append(LF);
		builder.append("   contributor@credits.example").append(LF);
		builder.append(LF);
		return builder.toString();
	}

}
