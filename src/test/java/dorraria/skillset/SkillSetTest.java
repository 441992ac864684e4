/*
 * Checks that SkillSet comparison meets a negative range only at or below its point, that removing
 * a skill leaves equality, hash and canonical string as if it had never been added, and the order
 * in which a category lists its skill points.
 */
package dorraria.skillset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dorraria.csv.Repository;

/**
 * スキルの比較・表示と、カテゴリのスキル一覧の並び
 */
class SkillSetTest {
	@Test
	void negativeRangeIsMetOnlyAtOrBelowItsPoint() {
		SkillKind health = new SkillKind("体力");
		SkillSet wanted = new SkillSet();
		// A negative range (false) at -10 is not met by -5 but is met by -12.
		wanted.set(health, -10, false);
		SkillSet set = new SkillSet();
		set.set(health, -5, true);
		assertFalse(set.isOver(wanted));
		set.set(health, -12, true);
		assertTrue(set.isOver(wanted));
	}

	@Test
	void removedSkillsLeaveNoTrace() {
		Repository.init();
		SkillCategories categories = Repository.getSkillCategories();
		SkillSet set = new SkillSet();
		set.set(categories.findKindByName("攻撃"), 10, true);
		set.set(categories.findKindByName("達人"), 5, true);
		// Index 1 is the second skill set here, so only attack with 10 points remains.
		set.removeAtIndex(1);
		SkillSet fresh = new SkillSet();
		fresh.set(categories.findKindByName("攻撃"), 10, true);
		assertEquals(fresh, set);
		assertEquals(fresh.hashCode(), set.hashCode());
		assertEquals("攻撃=10", set.canonicalString());
	}

	@Test
	void categoryListsKindsInTheOrderTheyFirstAppear() {
		SkillCategories categories = new SkillCategories();
		SkillKind attack = new SkillKind("攻撃");
		SkillKind master = new SkillKind("達人");
		SkillPoint attack10 = new SkillPoint(attack, 10, true);
		SkillPoint master10 = new SkillPoint(master, 10, true);
		SkillPoint attack15 = new SkillPoint(attack, 15, true);
		categories.addCategory("攻撃系").addAll(List.of(attack10, master10, attack15));
		// Kinds come in the order they first appear, attack before master, with the higher point
		// first inside a kind, so attack15 comes before attack10.
		assertEquals(List.of(attack15, attack10, master10), categories.listPointByCategory("攻撃系"));
	}
}
