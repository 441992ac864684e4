/*
 * Keeps the charms from the bundled table and picks those that push any searched skill in the
 * direction it is sought.
 */
package dorraria.csv;

import java.util.ArrayList;
import java.util.List;

import dorraria.PSItem;
import dorraria.skillset.SkillSet;

/**
 * ゲームに同梱したお守り表（データの charm.csv）
 */
public class PSCharmDB {
	public final ArrayList<PSItem> listCharm = new ArrayList<PSItem>();

	/**
	 * 検索スキルのどれかを指定の向きに上げるお守り
	 */
	public List<PSItem> readExtraCharm(SkillSet skills) {
		List<PSItem> result = new ArrayList<PSItem>();
		for (PSItem charm : listCharm) {
			for (int i = 0; i < skills.size(); i++) {
				int point = charm.skills.pointOfKind(skills.kind(i));
				// A charm qualifies when its points for the kind have the same sign as the search
				// direction; zero never matches. The break adds each charm at most once.
				if (skills.positive(i) ? point > 0 : point < 0) {
					result.add(charm);
					break;
				}
			}
		}
		return result;
	}
}
