/*
 * Unit checks, on hand-built items, of rules the search relies on: points repeated by copy-skill
 * parts, where decorations fit and how many points they fill, independent DecorationCount copies
 * with equality both ways, and PSArmorSet ordering by defence. item builds a part of a given type,
 * and set wraps parts in the order given as listItems.
 */
package dorraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import dorraria.decoration.DecorationCount;
import dorraria.decoration.DecorationSlot;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillSet;

/**
 * 検索が頼る規則：胴系統倍化のポイント、装飾品の穴と数、防御順
 */
class SearchRulesTest {
	static final SkillKind ATTACK = new SkillKind("攻撃");

	/**
	 * Type goes to the PSItem constructor and into the name; an attack of 0 leaves the skills
	 * empty.
	 */
	static PSItem item(int type, int slots, int deffence, int attack) {
		PSItem item = new PSItem(type, "item" + type);
		item.slotCount = slots;
		item.deffence = deffence;
		if (attack != 0) item.skills.set(ATTACK, attack, true);
		return item;
	}

	static PSArmorSet set(PSItem... items) {
		PSArmorSet set = new PSArmorSet();
		for (PSItem item : items) set.listItems.add(new PSWrap(item));
		return set;
	}

	static SkillSet target(int attack) {
		SkillSet target = new SkillSet();
		target.set(ATTACK, attack, true);
		return target;
	}

	@Test
	void copySkillPartAddsTheBodyPointsAgain() {
		PSItem copie = item(2, 0, 0, 0);
		copie.isCopieSkill = true;
		// Two copie parts each add the body's 3 points again: 1 from the head, plus 3 from the
		// body, plus 3 and 3 gives 10. With a target the point is read from column 0, with null by
		// kind.
		PSArmorSet set = set(item(0, 0, 0, 1), item(1, 0, 0, 3), copie, copie, item(4, 0, 0, 0));
		set.calculateUseList(target(10));
		assertEquals(1 + 3 * 3, set.setSkills.point(0));
		set.calculateUseList(null);
		assertEquals(1 + 3 * 3, set.setSkills.pointOfKind(ATTACK));
	}

	@Test
	void decorationsFitOnlyWhereTheyHaveRoom() {
		PSItem deco1 = item(6, 1, 0, 1);
		PSItem deco2 = item(6, 2, 0, 3);
		PSItem copie = item(2, 0, 0, 0);
		copie.isCopieSkill = true;
		// Slots are head 1 and body 2, with the only copie part doubling the body, plus one weapon
		// slot from construct.
		PSArmorSet armor = set(item(0, 1, 0, 0), item(1, 2, 0, 0), copie, item(3, 0, 0, 0), item(4, 0, 0, 0));
		DecorationSlot slot = new DecorationSlot(new ArrayList<PSItem>(Arrays.asList(deco1, deco2)));
		slot.construct(target(10), armor, 1);
		// 空きの合計は1ポイントの装飾品で埋めたときに入るポイント（胴は胴系統倍化の分も）
		DecorationSlot full = slot.applyToBody(deco1).applyToBody(deco1).applyAuto(deco1).applyAuto(deco1);
		// Filling everything with 1-point decorations gives two in the body counting 2 each, so 4,
		// plus head and weapon 1 each, so 6; totalAvailCount must equal that 6.
		assertEquals(slot.totalAvailCount(), 10 - full.diffSkills.point(0));

		// 胴の2スロットは胴系統倍化で2倍に効く
		DecorationSlot body = slot.applyToBody(deco2);
		// The 3-point decoration in the body counts 6, leaving 10 - 6 = 4, and the body's two
		// slots are then full.
		assertEquals(10 - 3 * 2, body.diffSkills.point(0));
		assertNull(body.applyToBody(deco1));

		// 胴以外に2スロットの穴は無い（武器も1）
		assertNull(slot.applyAuto(deco2));
		// 防具の穴から埋め、武器は最後
		DecorationSlot one = slot.applyAuto(deco1);
		// The head slot is filled first and the weapon second; a third one fails, leaving 10 - 2 =
		// 8 with 2 attack points from decorations.
		assertEquals(1, one.getWeaponSlotAvailable());
		DecorationSlot two = one.applyAuto(deco1);
		assertEquals(0, two.getWeaponSlotAvailable());
		assertNull(two.applyAuto(deco1));
		assertEquals(8, two.diffSkills.point(0));
		assertEquals(2, two.getFullDecorationSkills().pointOfKind(ATTACK));

		// まとめた装飾品は幅がちょうど同じ穴にだけ入る
		assertNull(slot.applyAutoFixed(deco2));
		assertNotNull(slot.applyAutoFixed(deco1));
	}

	@Test
	void decorationCountsKeepTheirOwnListsAndCompareBothWays() {
		PSItem deco1 = item(6, 1, 0, 1);
		PSItem deco2 = item(6, 2, 0, 3);
		PSItem deco3 = item(6, 3, 0, 5);
		// makeCopy and putAll both take the owner's two entries; the later set on owner reaches
		// neither.
		DecorationCount owner = new DecorationCount(new ArrayList<PSItem>(List.of(deco1)));
		owner.set(deco2, 1);
		DecorationCount copy = owner.makeCopy();
		DecorationCount adopted = new DecorationCount(new ArrayList<PSItem>());
		adopted.putAll(owner);
		owner.set(deco3, 1);
		assertEquals(2, copy.size());
		assertEquals(2, adopted.size());
		assertNull(copy.get(deco3));

		// 片方にしか無い装飾品が1個以上あれば、どちらから比べても等しくない
		assertNotEquals(owner, copy);
		assertNotEquals(copy, owner);
		copy.set(deco3, 1);
		assertEquals(owner, copy);
	}

	@Test
	void strongerSetsComeFirstAndTheWeakestIsDropped() {
		PSItem head = item(0, 0, 10, 0);
		PSArmorSet weak = set(head, item(1, 0, 5, 0));
		PSArmorSet strong = set(head, item(1, 0, 30, 0));
		PSArmorSet sameDeffence = set(head, item(1, 0, 5, 0));
		// Both sets have 15 defence but differ, so they stay unequal and the TreeSet keeps all
		// three; the 40-defence set comes first, and polling the last twice leaves only it.
		assertNotEquals(weak, sameDeffence);
		TreeSet<PSArmorSet> sets = new TreeSet<PSArmorSet>(List.of(weak, strong, sameDeffence));
		assertEquals(3, sets.size());
		assertEquals(strong, sets.first());
		sets.pollLast();
		sets.pollLast();
		assertEquals(List.of(strong), new ArrayList<PSArmorSet>(sets));
	}
}
