/*
 * Searches limited by a usable count per item, as on the check page. The counts go into
 * session.items.searchUsableCount and take effect once searchWithUsableStatus is set. used counts
 * how many of a named decoration a result puts in both maps of its DecorationSlot, and the tests
 * compare that with the limits they set.
 */
package dorraria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.decoration.DecorationCount;
import dorraria.decoration.DecorationSlot;
import dorraria.gui.MyPanelForArmorSet2;

/**
 * チェックページの使用可能数で検索する
 */
class OwnedItemsTest {
	@BeforeAll
	static void load() {
		Repository.init();
	}

	/**
	 * Sums the count of every entry with that name, so several entries sharing one name all count.
	 */
	static int countOf(DecorationCount map, String name) {
		int n = 0;
		for (int i = 0; i < map.size(); i++) {
			if (map.deco(i).name.equals(name)) n += map.count(i);
		}
		return n;
	}

	static int used(PSArmorSet set, String decoName) {
		DecorationSlot slot = MyPanelForArmorSet2.getDecorations(set);
		assertNotNull(slot, set.toString());
		// Body decorations sit in their own map, so both maps are added.
		return countOf(slot.mapDecoration, decoName) + countOf(slot.mapBodyDecoration, decoName);
	}

	@Test
	void ownedSearchLeavesOutPartsSetToZeroAndKeepsDecorationLimits() {
		PSSession session = EngineSearchTest.session(false, false, 9999, "攻撃力UP【小】", "見切り+1");
		// A first, unlimited run on this engine, with clearViewCount(true) before the scan and
		// pagePrepareCheck after it, fills listForCheck with the parts found.
		Engine engine = new Engine(session, session.items);
		engine.clearViewCount(true);
		engine.pageActionScan(null, EngineSearchTest.NO_PROGRESS);
		engine.pagePrepareCheck();
		String limited = "達人珠【2】";
		// Some unlimited result must use the limited decoration at least twice, so a limit of 1
		// has something to cut.
		assertTrue(engine.listResultSearch.stream().anyMatch(set -> used(set, limited) >= 2));

		Map<PSItem, Integer> counts = new HashMap<PSItem, Integer>();
		PSItemList found = engine.listForCheck;
		for (List<PSWrap> list : List.of(found.listEquipHead, found.listEquipBody, found.listEquipArm, found.listEquipWeist, found.listEquipLeg)) {
			assertFalse(list.isEmpty());
			// Every part found gets a count of 1.
			for (PSWrap wrap : list) counts.put(wrap.item, 1);
		}
		for (PSItem deco : Repository.getBaseItems().listDecoration) {
			// Every decoration is unlimited except the limited one, which gets 1.
			counts.put(deco, deco.name.equals(limited) ? 1 : Integer.MAX_VALUE);
		}
		PSItem dropped = found.listEquipLeg.get(0).item;
		// The first leg part gets 0 and must then appear in no limited result.
		counts.put(dropped, 0);
		session.items.searchUsableCount = counts;
		session.searchWithUsableStatus = true;

		List<PSArmorSet> owned = EngineSearchTest.search(session);
		assertFalse(owned.isEmpty());
		for (PSArmorSet set : owned) {
			assertTrue(set.listItems.stream().noneMatch(w -> w.item == dropped), set.toString());
			assertTrue(used(set, limited) <= 1, set.toString());
		}
	}

	@Test
	void mergedDecorationsAreLimitedByTheSumOfTheirMembers() {
		PSSession session = EngineSearchTest.session(true, false, 9999, "攻撃力UP【中】");
		session.searchWeaponSlotCount = 3;
		Map<PSItem, Integer> counts = new HashMap<PSItem, Integer>();
		// Every item of types 0 to 5 is unlimited; every decoration gets 0 except the two named
		// ones, which get 1 each.
		for (int type = 0; type <= 5; type++) {
			for (PSItem item : Repository.getBaseItems().listOfType(type)) counts.put(item, Integer.MAX_VALUE);
		}
		for (PSItem deco : Repository.getBaseItems().listDecoration) {
			counts.put(deco, List.of("攻撃珠【1】", "強撃珠【1】").contains(deco.name) ? 1 : 0);
		}
		session.items.searchUsableCount = counts;
		session.searchWithUsableStatus = true;
		List<PSArmorSet> owned = EngineSearchTest.search(session);
		assertFalse(owned.isEmpty());
		for (PSArmorSet set : owned) {
			// The two named decorations plus the merged entry 珠 [攻撃=1] may be used at most 2 times
			// together, the sum of the two members' counts.
			assertTrue(used(set, "攻撃珠【1】") + used(set, "強撃珠【1】") + used(set, "珠 [攻撃=1]") <= 2, set.toString());
		}
	}
}
