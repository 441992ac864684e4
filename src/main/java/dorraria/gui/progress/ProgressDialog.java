/*
 * Progress dialog behind IProgress. Its widget changes go through invokeLater, so worker threads
 * may call it directly. The cancel button only sets a flag, and a running task has to poll
 * isCanceled to stop.
 */
package dorraria.gui.progress;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 進捗ダイアログ（バー、テキスト、キャンセルボタン）。どのスレッドから呼んでもよい。
 */
public class ProgressDialog extends JDialog implements IProgress {
	/**
	 * The range 0 to 1000 gives tenths of a percent; progress(42.5) sets the bar to 425.
	 */
	private final JProgressBar bar = new JProgressBar(0, 1000);
	private final JTextArea text = new JTextArea(6, 40);
	private final JButton cancelButton = new JButton("キャンセル");
	/**
	 * volatile because the Swing thread writes the flag while the worker thread reads it.
	 */
	private volatile boolean canceled = false;

	public ProgressDialog(Frame owner, String title) {
		super(owner, title, false);
		text.setEditable(false);
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(text), BorderLayout.CENTER);
		add(cancelButton, BorderLayout.SOUTH);
		cancelButton.addActionListener(e -> canceled = true);
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public void startProgress() {
		// Reset at once on the calling thread, not later, so that a cancel left from an earlier
		// run is not seen by the new one.
		canceled = false;
		SwingUtilities.invokeLater(() -> {
			bar.setValue(0);
			text.setText("");
			setVisible(true);
		});
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void progress(double percent) {
		SwingUtilities.invokeLater(() -> bar.setValue((int) (percent * 10)));
	}

	@Override
	public void resetTextLine() {
		SwingUtilities.invokeLater(() -> text.setText(""));
	}

	@Override
	public void appendTextLine(String line) {
		SwingUtilities.invokeLater(() -> text.append(line));
	}

	@Override
	public void finishProgress() {
		SwingUtilities.invokeLater(() -> dispose());
	}
}
