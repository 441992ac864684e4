/*
 * Contract for a long-running task to show progress and text lines and to poll for cancellation.
 */
package dorraria.gui.progress;

/**
 * 長い処理の進捗表示
 */
public interface IProgress {
	public void startProgress();

	public boolean isCanceled();

	/**
	 * @param percent 0-100
	 */
	public void progress(double percent);

	public void resetTextLine();

	public void appendTextLine(String text);

	public void finishProgress();
}
