/*
 * Holds one armour combination as a list of wrapped items indexed by part, and derives from it the
 * summed skills, total defence and ordering used by the search. makeSetCopy shares the wraps,
 * target and session, so copies are cheap variants whose parts can be swapped by index;
 * drawArmorSets and createChildSet both build on it. Equality and hashing follow the item creation
 * numbers, which lets sets be deduplicated in hash collections.
 */
package dorraria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import dorraria.csv.PSSession;
import dorraria.decoration.DecorationSlot;
import dorraria.skillset.SkillSet;

/**
 * 防具の組み合わせひとつ。listItems は頭・胴・腕・腰・脚、お守りのあるゲームでは5番目にお守り。
 * 並び順は防御力の高い順、同じなら部位ごとのアイテム順。
 */
public class PSArmorSet implements Comparable<PSArmorSet> {
	public ArrayList<PSWrap> listItems = new ArrayList<PSWrap>();
	public SkillSet targetSkills;
	public int weaponSlotCount;
	public PSSession session;
	public SkillSet setSkills;
	/** 表示用に決めた装飾品の配置（未計算ならnull） */
	public DecorationSlot decorations;

	/**
	 * Shallow copy: the list is new but its wraps are shared. setSkills and decorations are left
	 * null, so a copy needs calculateUseList again.
	 */
	public PSArmorSet makeSetCopy() {
		PSArmorSet obj = new PSArmorSet();
		obj.listItems.addAll(listItems);
		obj.targetSkills = targetSkills;
		obj.weaponSlotCount = weaponSlotCount;
		obj.session = session;
		return obj;
	}

	/**
	 * 防具のスキルポイントを合計して setSkills に入れる。胴系統倍化の部位は胴のポイントをもう一度足す。
	 * target があればその列に揃え、nullなら全スキルを持つ。
	 */
	public void calculateUseList(SkillSet target) {
		SkillSet sum = new SkillSet();
		if (target != null) sum = sum.fixColumnBy(target);
		// Needs a wrap at the body index, because its skills are read before the loop skips null
		// parts.
		SkillSet body = listItems.get(PSItemType.TYPE_BODY).item.skills;
		for (PSWrap wrap : listItems) {
			if (wrap == null) continue;
			addSkills(sum, wrap.item.skills, target);
			// A copy-body part adds the body's points once more, so with two such parts the body
			// counts three times.
			if (wrap.item.isCopieSkill) addSkills(sum, body, target);
		}
		setSkills = sum;
	}

	private static void addSkills(SkillSet sum, SkillSet skills, SkillSet target) {
		if (target != null) {
			sum.add_only(skills);
		} else {
			sum.sum_all(skills);
		}
	}

	/**
	 * 表示する組み合わせを list に加える。まとめる時はそのまま、まとめない時は
	 * 仮想防具・同一性能の防具をそれぞれの実アイテムに展開する。
	 */
	public void drawArmorSets(List<PSArmorSet> list, boolean matome, boolean charmMatome) {
		// Builds a cartesian product in which each part index multiplies the list by its members.
		// If head has 2 virtual members plus 1 same armour and body has 2, then 6 sets are added.
		// When matome is true the loop never runs and one plain copy is added.
		List<PSArmorSet> sets = new ArrayList<PSArmorSet>();
		sets.add(makeSetCopy());
		for (int i = 0; i < listItems.size() && !matome; i++) {
			PSWrap wrap = listItems.get(i);
			List<PSWrap> members = new ArrayList<PSWrap>();
			// A virtual wrap stands for its members, so the members replace it rather than the
			// wrap itself being kept.
			if (wrap.virtualList != null && !wrap.virtualList.isEmpty()) {
				members.addAll(wrap.virtualList);
			} else {
				members.add(wrap);
			}
			members.addAll(wrap.sameArmors);
			List<PSArmorSet> next = new ArrayList<PSArmorSet>();
			for (PSArmorSet set : sets) {
				for (PSWrap member : members) {
					PSArmorSet copy = set.makeSetCopy();
					copy.listItems.set(i, member);
					next.add(copy);
				}
			}
			sets = next;
		}
		list.addAll(sets);
	}

	/**
	 * 部位をひとつ子（下位互換）に替えた組み合わせを queue に積み、積んだ数を返す。
	 * already にあるものは積まない。onlyCharm ならお守りだけを替える。
	 */
	public int createChildSet(boolean onlyCharm, Collection<PSArmorSet> queue, Collection<PSArmorSet> already) {
		int count = 0;
		// When onlyCharm is set the loop starts at the charm index. already.add relies on equals
		// and hashCode, so a child set reached from different parents is queued once, and only
		// newly queued sets are counted.
		for (int i = onlyCharm ? PSItemType.TYPE_CHARM : 0; i < listItems.size(); i++) {
			for (PSWrap child : listItems.get(i).childArmors) {
				PSArmorSet set = makeSetCopy();
				set.listItems.set(i, child);
				if (already.add(set)) {
					queue.add(set);
					count++;
				}
			}
		}
		return count;
	}

	public int getDeffence() {
		int def = 0;
		for (PSWrap wrap : listItems) {
			if (wrap != null) def += wrap.getDeffence();
		}
		return def;
	}

	@Override
	public int compareTo(PSArmorSet o) {
		int d1 = getDeffence();
		int d2 = o.getDeffence();
		// Higher defence sorts first.
		if (d1 != d2) return d1 > d2 ? -1 : 1;
		// When defence is equal, a shorter list sorts first, then each part is compared by item
		// creation number.
		if (listItems.size() != o.listItems.size()) return listItems.size() < o.listItems.size() ? -1 : 1;
		for (int i = 0; i < listItems.size(); i++) {
			int s1 = listItems.get(i).item.seq;
			int s2 = o.listItems.get(i).item.seq;
			if (s1 != s2) return s1 < s2 ? -1 : 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Equal means same defence and the same item at every index, which keeps it consistent
		// with hashCode.
		return (o instanceof PSArmorSet) && compareTo((PSArmorSet) o) == 0;
	}

	@Override
	public int hashCode() {
		int n = 0;
		for (PSWrap wrap : listItems) {
			// Combines the item creation numbers in part order, matching what equals compares.
			// Null parts contribute 0.
			n = n * 31 + (wrap == null ? 0 : wrap.item.seq);
		}
		return n;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		for (PSWrap wrap : listItems) {
			if (str.length() > 0) str.append(",");
			str.append(wrap == null ? "-" : wrap.item.name);
		}
		return str.toString();
	}
}
