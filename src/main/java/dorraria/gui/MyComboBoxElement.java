/*
 * Pairs a display label with an int value for combo boxes; toString makes the label what the box
 * shows.
 */
package dorraria.gui;

/**
 * コンボボックスの要素（表示文字列と値）
 */
public class MyComboBoxElement {
	public final String label;
	public final int value;

	public MyComboBoxElement(String label, int value) {
		this.label = label;
		this.value = value;
	}

	@Override
	public String toString() {
		return label;
	}
}
