/*
 * Tests charm handling against the data loaded once by Repository.init: reading a user charm CSV,
 * the charm table picked by wanted skills, and grouping equal charms. The base charm list is
 * shared static state, so every test empties it afterwards.
 */
package dorraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.data_mhp3.MHP3DataIO;
import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.skillset.SkillSet;

/**
 * お守り：ユーザーのお守りCSV、お守り表、お守りまとめ
 */
class CharmTest {
	@TempDir
	Path dir;

	@BeforeAll
	static void load() {
		Repository.init();
	}

	/**
	 * Clears the charms read by a test, so they do not reach the next test through the shared base
	 * items.
	 */
	@AfterEach
	void clearCharms() {
		Repository.getBaseItems().listCharm.clear();
	}

	List<PSItem> readCharms(String text) throws IOException {
		// Writes the text to a fresh temporary file and reads it with the same reader the menu
		// uses.
		Path file = dir.resolve("charm.csv");
		Files.writeString(file, text);
		return Repository.getResource().readCharmCSV(file.toString());
	}

	static boolean hasCharm(PSArmorSet set, String name) {
		return set.listItems.get(PSItemType.TYPE_CHARM).item.name.equals(name);
	}

	@Test
	void readerSkipsUnreadableLinesAndNamesThem() throws IOException {
		// Of the six lines, the comment is skipped without an error, and the first line is read
		// despite its empty trailing columns. Three lines are rejected: one with a non-numeric
		// slot, one with an unknown skill and one with a slot count of 4.
		List<PSItem> charms = readCharms("# 自分のお守り\n龍の護石,1,研ぎ師,10,,\n女王の護石,x,達人,4\n王の護石,0,運気,5\n騎士の護石,1,無いスキル,3\n闘士の護石,4,攻撃,1\n");
		assertEquals(List.of("龍の護石", "王の護石"), charms.stream().map(c -> c.name).collect(Collectors.toList()));
		assertEquals(PSItemType.TYPE_CHARM, charms.get(0).itemType);
		assertEquals(1, charms.get(0).slotCount);
		List<String> errors = MHP3DataIO.getCharmErrors();
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).startsWith("3行目"), errors.toString());
	}

	@Test
	void charmTableGivesCharmsThatRaiseAWantedSkillInItsDirection() {
		SkillSet wanted = EngineSearchTest.session(true, false, 1, "攻撃力UP【小】", "砥石使用速度低下").searchSkills;
		List<String> names = Repository.getCharmDB().readExtraCharm(wanted).stream().map(c -> c.name).collect(Collectors.toList());
		assertEquals(List.of("龍の護石", "闘士の護石"), names);
	}

	@Test
	void loadedAndTableCharmsMakeSetsAndGroupedCharmsShowAsOne() throws IOException {
		PSSession luck = EngineSearchTest.session(true, false, 9999, "幸運");
		// No result without the charm table, but with table level 1 every result uses the one
		// table charm expected here.
		assertTrue(EngineSearchTest.search(luck).isEmpty());
		luck.searchCharmCSVLevel = 1;
		List<PSArmorSet> withTable = EngineSearchTest.search(luck);
		assertFalse(withTable.isEmpty());
		assertTrue(withTable.stream().allMatch(set -> hasCharm(set, "王の護石")));

		// Two charms with identical columns, 0 slots and the same skill, are added to test
		// grouping below.
		Repository.getBaseItems().listCharm.addAll(readCharms("龍の護石,0,研ぎ師,10\n女王の護石,0,研ぎ師,10\n騎士の護石,1,聴覚保護,4\n"));
		PSSession sharpen = EngineSearchTest.session(true, false, 9999, "砥石使用高速化");
		List<PSArmorSet> result = EngineSearchTest.search(sharpen);
		assertTrue(result.stream().anyMatch(set -> hasCharm(set, "龍の護石")));

		// With grouping on, neither of the two equal charms appears alone. A virtual wrap holding
		// both in its charmGroup takes their place.
		sharpen.searchCharmMatome = true;
		List<PSArmorSet> grouped = EngineSearchTest.search(sharpen);
		assertTrue(grouped.stream().noneMatch(set -> hasCharm(set, "龍の護石") || hasCharm(set, "女王の護石")));
		PSWrap charm = grouped.stream().map(set -> set.listItems.get(PSItemType.TYPE_CHARM))
				.filter(w -> w.charmGroup != null && w.charmGroup.size() == 2).findFirst().orElseThrow();
		assertTrue(charm.item.isVirtual);
	}
}
