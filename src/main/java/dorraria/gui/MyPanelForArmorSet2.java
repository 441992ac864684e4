/*
 * Swing panel showing one armour set in three rows: defence and part names, placed decorations,
 * and activated skills. Decorations are found lazily by running the full decoration matcher and
 * caching its first result on the set. The skill row adds those decorations to the armour's own
 * points.
 */
package dorraria.gui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dorraria.PSArmorSet;
import dorraria.PSWrap;
import dorraria.csv.Repository;
import dorraria.decoration.DecorationCount;
import dorraria.decoration.DecorationMatcherFull;
import dorraria.decoration.DecorationSlot;
import dorraria.skillset.SkillSet;

/**
 * 組み合わせひとつの表示：部位、装飾品、発動スキル
 */
public class MyPanelForArmorSet2 extends JPanel {
	/**
	 * When true, the skill row also lists point totals.
	 */
	private final boolean useSkillDetail;
	private final JPanel partsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	private final JLabel decoLabel = new JLabel();
	private final JLabel skillLabel = new JLabel();

	public MyPanelForArmorSet2(boolean useSkillDetail) {
		super(new GridLayout(0, 1));
		this.useSkillDetail = useSkillDetail;
		setBorder(BorderFactory.createEmptyBorder(2, 2, 6, 2));
		partsPanel.setOpaque(false);
		add(partsPanel);
		add(decoLabel);
		add(skillLabel);
	}

	public void setItem(PSArmorSet set) {
		// Cleared on each call so the panel can be reused for another set.
		partsPanel.removeAll();
		partsPanel.add(new JLabel("防御" + set.getDeffence()));
		boolean colorful = Repository.getConfig().themeLabelColorful;
		for (PSWrap wrap : set.listItems) {
			String name = wrap.item.name;
			// The "other N" suffix appears only when the set has a session with matome turned on.
			if (!wrap.sameArmors.isEmpty() && set.session != null && set.session.searchMatome) {
				name += " 他" + wrap.sameArmors.size();
			}
			if (wrap.charmGroup != null) {
				// Charm groups show their skill text and member count.
				name += wrap.item.skills.skillToString(null, true) + " (" + wrap.charmGroup.size() + "個)";
			}
			JLabel label = new JLabel(name);
			if (colorful) label.setForeground(Repository.getResource().getArmorColor(wrap.item));
			partsPanel.add(label);
		}
		DecorationSlot slot = getDecorations(set);
		SkillSet skills = getSetSkills(set);
		if (slot == null) {
			decoLabel.setText("装飾品: -");
		} else {
			decoLabel.setText("装飾品: " + decoText(slot.mapDecoration) + " 胴: " + decoText(slot.mapBodyDecoration)
					+ " 武器スロット: " + set.weaponSlotCount);
		}
		String text = "スキル: " + String.join(", ", skills.getNamedSkillNameForDisplay());
		if (useSkillDetail) text += "  " + skills.skillToString(SkillSet.SKILLPOINT_POINT_COMPARATOR, true);
		skillLabel.setText(text);
	}

	/**
	 * 表示する装飾品の配置。はじめて表示するときに探して組み合わせに持たせる。
	 */
	public static DecorationSlot getDecorations(PSArmorSet set) {
		// Runs the search only while no arrangement is stored, and keeps the first one found. When
		// none is found, decorations stays null and the next call searches again. Without a
		// session it returns null.
		if (set.decorations == null && set.session != null) {
			List<DecorationSlot> result = new ArrayList<DecorationSlot>();
			// The matcher gets a copy, not the shown set itself.
			PSArmorSet copy = set.makeSetCopy();
			new DecorationMatcherFull(set.session).canHaveEnoughDecoration(copy, false, result);
			if (!result.isEmpty()) set.decorations = result.get(0);
		}
		return set.decorations;
	}

	/**
	 * 防具と装飾品を合わせたスキル
	 */
	public static SkillSet getSetSkills(PSArmorSet set) {
		DecorationSlot slot = getDecorations(set);
		// A null target makes setSkills cover every skill, replacing any earlier value on the set.
		// The decoration points, with body ones repeated for copy-body parts, are then added into
		// that same object.
		set.calculateUseList(null);
		SkillSet skills = set.setSkills;
		if (slot != null) skills.sum_all(slot.getFullDecorationSkills());
		return skills;
	}

	private static String decoText(DecorationCount map) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < map.size(); i++) {
			// Zero counts are skipped, and an empty map shows as "なし".
			if (map.count(i) <= 0) continue;
			if (str.length() > 0) str.append(", ");
			str.append(map.deco(i).name).append("x").append(map.count(i));
		}
		return str.length() == 0 ? "なし" : str.toString();
	}
}
