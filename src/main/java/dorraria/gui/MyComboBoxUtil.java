/*
 * Reads and selects combo box entries by the int value of their MyComboBoxElement rather than by
 * index.
 */
package dorraria.gui;

import javax.swing.JComboBox;

/**
 * MyComboBoxElement を持つコンボボックスの値の読み書き
 */
public class MyComboBoxUtil {
	/**
	 * 選択中の要素の値。選択が無ければ defaultValue
	 */
	public static int getComboSelectedInt(JComboBox combo, int defaultValue) {
		Object selected = combo.getSelectedItem();
		// A null selection or an entry of another type returns defaultValue.
		if (selected instanceof MyComboBoxElement) {
			return ((MyComboBoxElement) selected).value;
		}
		return defaultValue;
	}

	/**
	 * 値が value の要素を選ぶ。無ければ選択を変えない
	 */
	public static void setComboSelectedInt(JComboBox combo, int value) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			Object item = combo.getItemAt(i);
			// The first matching element is selected; any later duplicates are ignored.
			if (item instanceof MyComboBoxElement && ((MyComboBoxElement) item).value == value) {
				combo.setSelectedIndex(i);
				return;
			}
		}
	}
}
