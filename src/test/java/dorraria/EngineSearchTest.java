/*
 * Runs full searches through Engine the same way the window does, then checks each returned armor
 * set against its final skills, its part names or the defence order. session builds a PSSession
 * from skill names, search runs that session's copy through Engine.pageActionScan, and
 * finalSkills, reaches and listsParts judge the results. Repository.init must run before any
 * helper, because session looks each skill name up in the repository's skill categories. The other
 * test classes reuse these static helpers and NO_PROGRESS.
 */
package dorraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.decoration.DecorationMatcherFull;
import dorraria.gui.MyPanelForArmorSet2;
import dorraria.gui.progress.IProgress;
import dorraria.skillset.SkillPoint;
import dorraria.skillset.SkillSet;

/**
 * 同梱のMHP3データで、ウィンドウと同じように Engine を使って検索する
 */
public class EngineSearchTest {
	/**
	 * Progress sink that drops every report and never reports a cancel, so a scan always runs to
	 * its end.
	 */
	static final IProgress NO_PROGRESS = new IProgress() {
		public void startProgress() {}
		public boolean isCanceled() { return false; }
		public void progress(double percent) {}
		public void resetTextLine() {}
		public void appendTextLine(String text) {}
		public void finishProgress() {}
	};

	@BeforeAll
	static void load() {
		Repository.init();
	}

	/**
	 * Each name is looked up by its fixed name, and its kind, point and positive-range flag are
	 * added to searchSkills; the three flags set the grouping (searchMatome), defence ordering and
	 * result cap.
	 */
	static PSSession session(boolean matome, boolean orderByDeffence, long maxCount, String... skillNames) {
		PSSession session = new PSSession();
		session.searchMatome = matome;
		session.searchOrderByDeffence = orderByDeffence;
		session.searchMaxCount = maxCount;
		for (String name : skillNames) {
			SkillPoint p = Repository.getSkillCategories().findPointByFixedName(name);
			session.searchSkills.set(p.skillKind, p.skillPoint, p.positiveRange);
		}
		return session;
	}

	static List<PSArmorSet> search(PSSession session) {
		// The engine gets the session returned by makeCopy and that copy's items, not the caller's
		// object, so the caller can still read its own searchSkills afterwards.
		PSSession copy = session.makeCopy();
		Engine engine = new Engine(copy, copy.items);
		engine.pageActionScan(null, NO_PROGRESS);
		// The scan fills listResultSearch, which is handed back as the result.
		return engine.listResultSearch;
	}

	/** 防具と、見つけた装飾品を合わせたスキル */
	public static SkillSet finalSkills(PSArmorSet set) {
		// Decorations must be found for a set before its combined skills are read; a null fails
		// with the set's text as the message.
		assertNotNull(MyPanelForArmorSet2.getDecorations(set), set.toString());
		return MyPanelForArmorSet2.getSetSkills(set);
	}

	/** 防具と装飾品で検索スキルのポイントに届く（負の範囲はそれ以下） */
	static boolean reaches(PSArmorSet set, SkillSet wanted) {
		// The final skills are aligned to the wanted columns by fixColumnBy before isOver compares
		// them; SkillSetTest shows that isOver meets a negative range only at or below its point.
		return finalSkills(set).fixColumnBy(wanted).isOver(wanted);
	}

	/** 頭から脚までがこの部位である組み合わせが結果にある */
	static boolean listsParts(List<PSArmorSet> result, List<String> parts) {
		// Only the first five items, head to leg at indexes 0 to 4, are compared in order, so a
		// sixth item such as a charm is ignored and parts must list exactly five names.
		return result.stream().anyMatch(set -> set.listItems.subList(0, 5).stream().map(w -> w.item.name).toList().equals(parts));
	}

	@Test
	void twoSkillSearchListsSetsThatMeetBoth() {
		PSSession session = session(true, false, 9999, "攻撃力UP【小】", "見切り+1");
		List<PSArmorSet> result = search(session);
		assertFalse(result.isEmpty());
		// Copying into a HashSet shrinks the size if PSArmorSet equality finds the same set twice.
		assertEquals(result.size(), new java.util.HashSet<PSArmorSet>(result).size(), "同じ組み合わせは一度だけ");
		for (PSArmorSet set : result) {
			List<String> names = finalSkills(set).getNamedSkillNameForDisplay();
			assertTrue(names.contains("攻撃力UP【小】") && names.contains("見切り+1"), set + " " + names);
		}
	}

	@Test
	void withoutGroupingRealPartsAreListed() {
		// With grouping on, at least one result must hold a virtual item; with it off, the same
		// skills must give more results and no virtual part from head to leg.
		List<PSArmorSet> grouped = search(session(true, false, 9999, "防御力UP【小】", "体力+20"));
		assertTrue(grouped.stream().anyMatch(s -> s.listItems.stream().anyMatch(w -> w.item.isVirtual)));
		List<PSArmorSet> spread = search(session(false, false, 9999, "防御力UP【小】", "体力+20"));
		assertTrue(spread.size() > grouped.size());
		for (PSArmorSet set : spread) {
			for (int type = 0; type <= 4; type++) {
				assertFalse(set.listItems.get(type).item.isVirtual, set.toString());
			}
			SkillSet skills = finalSkills(set);
			// The kind of 体力+20 is read from column 0 of a throwaway one-skill session, and every
			// ungrouped set must have at least 10 points in it.
			assertTrue(skills.pointOfKind(session(true, false, 1, "体力+20").searchSkills.kind(0)) >= 10, set.toString());
		}
	}

	@Test
	void orderByDefenceKeepsTheStrongestFirst() {
		// The search capped at 5 must equal the first five of the uncapped one, and the uncapped
		// list must never rise in getDeffence from one set to the next.
		List<PSArmorSet> all = search(session(true, true, 9999, "攻撃力UP【小】", "見切り+1"));
		List<PSArmorSet> top = search(session(true, true, 5, "攻撃力UP【小】", "見切り+1"));
		assertTrue(all.size() > 5);
		assertEquals(all.subList(0, 5), top);
		for (int i = 1; i < all.size(); i++) {
			assertTrue(all.get(i - 1).getDeffence() >= all.get(i).getDeffence());
		}
	}

	@Test
	void decorationsWithTheSameSearchedPointsAreMergedWithTheirPoints() {
		PSSession session = session(true, false, 9999, "攻撃力UP【中】");
		// The first virtual one-slot entry in the matcher's _listDeco must merge two decorations
		// and carry 1 point of the searched kind.
		PSItem merged = new DecorationMatcherFull(session)._listDeco.stream()
				.filter(d -> d.isVirtual && d.slotCount == 1).findFirst().orElseThrow();
		assertEquals(2, merged.sameGroup.size());
		assertEquals(1, merged.skills.pointOfKind(session.searchSkills.kind(0)));
	}

	@Test
	void groupedSearchFindsSetsWithCopySkillParts() {
		assertFalse(search(session(true, false, 9999, "攻撃力UP【中】", "体力+20")).isEmpty());
	}

	@Test
	void setsWithACopySkillPartGetTheirDecorations() {
		PSSession session = session(true, false, 9999, "攻撃力UP【小】");
		// Three weapon slots give room for decorations; only results with a part flagged
		// isCopieSkill are checked, and each must still reach the searched points.
		session.searchWeaponSlotCount = 3;
		List<PSArmorSet> copie = search(session).stream().filter(s -> s.listItems.stream().anyMatch(w -> w.item.isCopieSkill)).toList();
		assertFalse(copie.isEmpty());
		for (PSArmorSet set : copie) {
			assertTrue(reaches(set, session.searchSkills), set.toString());
		}
	}

	@Test
	void negativeRangeSkillFindsPartsThatLowerIt() {
		// The negative-range skill 体力-10 is searched ungrouped, and this exact five-part
		// combination must be among the results.
		PSSession session = session(false, false, 9999, "防御力UP【小】", "体力-10");
		session.searchWeaponSlotCount = 3;
		List<String> steel = List.of("スティールヘルム", "アロイメイル", "スティールアーム", "スティールフォールド", "スティールグリーヴ");
		assertTrue(listsParts(search(session), steel));
	}

	@Test
	void setsWithACopySkillPartAreNotSkippedAfterAFailedSetWithout() {
		// This exact combination must appear in the ungrouped result for these two skills.
		PSSession session = session(false, false, 9999, "攻撃力UP【大】", "耳栓");
		List<String> copie = List.of("ウルクSヘルム", "アロイメイル", "アロイアーム", "ジャギィフォールド", "ウルクSグリーヴ");
		assertTrue(listsParts(search(session), copie));
	}

	@Test
	void threeSkillsWithMergedDecorationsFindSetsThatMeetAll() {
		// Three skills with three weapon slots; every result must reach all of them with its
		// decorations.
		PSSession session = session(true, false, 9999, "見切り+1", "耳栓", "攻撃力UP【小】");
		session.searchWeaponSlotCount = 3;
		List<PSArmorSet> result = search(session);
		assertFalse(result.isEmpty());
		for (PSArmorSet set : result) {
			assertTrue(reaches(set, session.searchSkills), set.toString());
		}
	}

	@Test
	void unreachableSkillFindsNothing() {
		// For 幸運 the search must return an empty list, not fail.
		assertTrue(search(session(true, false, 9999, "幸運")).isEmpty());
	}
}
