/*
 * Checks searching on whichever game's data Repository.init loads, chosen by the system property
 * game with the default written in the code. One test searches the game's two skills from SKILLS
 * and checks each set's part count and skill points; the other compares +1 suggestions with
 * searchFukugo on and off.
 */
package dorraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.decoration.PlusOneFinder;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillPoint;
import dorraria.skillset.SkillSet;

/**
 * ゲームごとの検索（ゲームは -Dgame で選ぶ。pom.xml が三つとも走らせる）
 */
class GameSearchTest {
	@BeforeAll
	static void load() {
		Repository.init();
	}

	/**
	 * Two search skills per game, keyed by the name nameOfGame returns.
	 */
	static final Map<String, String[]> SKILLS = Map.of(
			"MHP3", new String[] {"攻撃力UP【小】", "見切り+1"},
			"MH3G", new String[] {"攻撃力UP【中】", "見切り+1"},
			"MHP2G", new String[] {"攻撃力UP【小】", "斬れ味レベル+1"});

	@Test
	void theGameSearchesItsOwnData() {
		String game = Repository.getResource().nameOfGame();
		// The loaded game must match the property, with the same default on both sides.
		assertEquals(System.getProperty("game", "MHP3"), game);
		String[] skills = SKILLS.get(game);
		PSSession session = EngineSearchTest.session(true, false, 9999, skills);
		List<PSArmorSet> result = EngineSearchTest.search(session);
		assertFalse(result.isEmpty());
		// A set holds six items when the game has charms, five otherwise.
		int parts = Repository.getResource().existCharm() ? 6 : 5;
		for (PSArmorSet set : result) {
			assertEquals(parts, set.listItems.size());
			assertTrue(EngineSearchTest.reaches(set, session.searchSkills), set.toString());
		}
	}

	/**
	 * Runs a grouped search, feeds every result to one PlusOneFinder in skill-only mode, and
	 * returns the distinct skill sets it collected as map keys.
	 */
	static Set<SkillSet> plusOne(boolean fukugo, String... skills) {
		PSSession session = EngineSearchTest.session(true, false, 9999, skills);
		session.searchFukugo = fukugo;
		PlusOneFinder finder = new PlusOneFinder(session, session.searchSkills, session.items);
		finder.onlySkillScan = true;
		for (PSArmorSet set : EngineSearchTest.search(session)) {
			finder.findAnyPlusOne(set, null, 60000, null, null);
		}
		return finder.getResultMap(null).keySet();
	}

	@Test
	void compoundSkillsWidenThePlusOneSearch() {
		// Games without compound skills return early. Each compound kind must get positive points
		// in some suggestion with searchFukugo on and in none with it off; the last assert stops
		// an empty map from passing silently.
		if (!Repository.getResource().existFukugo()) return;
		String[] skills = SKILLS.get(Repository.getResource().nameOfGame());
		for (SkillPoint point : Repository.getFukugo().mapFukugo.keySet()) {
			SkillKind compound = point.skillKind;
			assertTrue(plusOne(true, skills).stream().anyMatch(s -> s.pointOfKind(compound) > 0));
			assertTrue(plusOne(false, skills).stream().noneMatch(s -> s.pointOfKind(compound) > 0));
		}
		assertFalse(Repository.getFukugo().mapFukugo.isEmpty());
	}
}
