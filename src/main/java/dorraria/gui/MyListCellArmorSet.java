/*
 * List cell renderer for armor sets that keeps two panels, plain and selected, and refills one of
 * them for every cell instead of creating new components.
 */
package dorraria.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.MatteBorder;
import javax.swing.border.SoftBevelBorder;

import dorraria.PSArmorSet;
import dorraria.csv.Repository;

public class MyListCellArmorSet implements ListCellRenderer {

	MyPanelForArmorSet2 panel = null;

	MyPanelForArmorSet2 panelSel = null;

	/**
	 * Creates a new instance of MyListCellArmorSet
	 */
	public MyListCellArmorSet(boolean useSkillDetail) {
		panel = new MyPanelForArmorSet2(useSkillDetail);
		panelSel = new MyPanelForArmorSet2(useSkillDetail);
		// The selected panel gets a raised bevel plus a 2-pixel matte edge, white under the
		// colorful label theme and darkened light gray otherwise.
		MatteBorder matteBorder = null;
		// 選択中のセルは縁取りで見分けられるようにする
		if (Repository.getConfig().themeLabelColorful) {
			matteBorder = new MatteBorder(2, 2, 2, 2, Color.white);
		} else {
			matteBorder = new MatteBorder(2, 2, 2, 2, Color.lightGray.darker());
		}
		SoftBevelBorder softBevelBorder = new SoftBevelBorder(SoftBevelBorder.RAISED);
		panelSel.setBorder(BorderFactory.createCompoundBorder(softBevelBorder, matteBorder));
	}

	@Override
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {
		// Every value is cast to PSArmorSet, and the same two panels are returned for all cells,
		// so setItem must fully reset a panel's contents.
		if (isSelected) {
			panelSel.setItem((PSArmorSet) value);
			return panelSel;
		}
		panel.setItem((PSArmorSet) value);
		return panel;
	}
}
