package dorraria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorraria.csv.PSSearchItems;
import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.decoration.DecorationCount;
import dorraria.decoration.DecorationMatcherFull;
import dorraria.decoration.DecorationSlot;

/**
 * チェックページの使用可能数で検索する
 */
class OwnedItemsTest {
	@BeforeAll
	static void load() {
		Repository.init();
	}

	static int countOf(DecorationCount map, String name) {
		int n = 0;
		for (int i = 0; i < map.size(); i++) {
			if (map.deco(i).name.equals(name)) n += map.count(i);
		}
		return n;
	}

	static int used(PSArmorSet set, String decoName) {
		List<DecorationSlot> result = new java.util.ArrayList<DecorationSlot>();
		assertTrue(new DecorationMatcherFull(set.session).canHaveEnoughDecoration(set.makeSetCopy(), false, result));
		return countOf(result.get(0).mapDecoration, decoName) + countOf(result.get(0).mapBodyDecoration, decoName);
	}

	@Test
	void ownedSearchLeavesOutPartsSetToZeroAndKeepsDecorationLimits() {
		PSSession session = EngineSearchTest.session(false, false, 9999, "攻撃力UP【小】", "見切り+1");
		Engine engine = new Engine(session, session.items);
		engine.clearViewCount(true);
		engine.pageActionScan(null, EngineSearchTest.NO_PROGRESS);
		engine.pagePrepareCheck();
		String limited = "達人珠【2】";
		assertTrue(engine.listResultSearch.stream().anyMatch(set -> used(set, limited) >= 2));

		Map<PSItem, Integer> counts = new HashMap<PSItem, Integer>();
		PSItemList found = engine.listForCheck;
		for (List<PSWrap> list : List.of(found.listEquipHead, found.listEquipBody, found.listEquipArm, found.listEquipWeist, found.listEquipLeg)) {
			assertFalse(list.isEmpty());
			for (PSWrap wrap : list) counts.put(wrap.item, 1);
		}
		for (PSItem deco : Repository.getBaseItems().listDecoration) {
			counts.put(deco, deco.name.equals(limited) ? 1 : Integer.MAX_VALUE);
		}
		PSItem dropped = found.listEquipLeg.get(0).item;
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
	void onlyItemsCountedAboveZeroAreCandidates() {
		PSSearchItems items = new PSSearchItems();
		PSItem item = new PSItem(0, "a");
		assertFalse(items.isCandidateChecked(item));
		items.searchUsableCount = new HashMap<PSItem, Integer>();
		assertFalse(items.isCandidateChecked(item));
		items.searchUsableCount.put(item, 0);
		assertFalse(items.isCandidateChecked(item));
		items.searchUsableCount.put(item, 1);
		assertTrue(items.isCandidateChecked(item));
	}
}
