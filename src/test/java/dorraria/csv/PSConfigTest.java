/*
 * Saves a PSConfig to a file in a temporary directory, loads it back and compares the fields, then
 * checks that load falls back to defaults for bad values or a missing file. Skills are looked up
 * through the repository, so Repository.init runs first.
 */
package dorraria.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorraria.skillset.SkillPoint;

/**
 * 設定ファイルの保存と読み込み
 */
class PSConfigTest {
	/**
	 * JUnit fills this with a fresh directory for each test, so the two tests never share a
	 * PSConfig.ini.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void load() {
		Repository.init();
	}

	@Test
	void configComesBackAfterARestart() throws Exception {
		PSConfig config = new PSConfig();
		config.themeNumber = 2;
		config.fontSize = 16;
		config.fontName = "Serif";
		config.themeLabelColorful = true;
		config.lastSession.searchHunterRank = 3;
		config.lastSession.searchMatome = false;
		config.lastSession.searchMaxCount = 50;
		for (String name : new String[] {"耳栓", "見切り+1"}) {
			SkillPoint p = Repository.getSkillCategories().findPointByFixedName(name);
			config.lastSession.searchSkills.set(p.skillKind, p.skillPoint, p.positiveRange);
		}
		// The session's skills are compared as whole SkillSets, so kinds, points and ranges must
		// all survive the round trip.
		String file = dir.resolve("PSConfig.ini").toString();
		config.save(file);

		PSConfig loaded = PSConfig.load(file);
		assertEquals(2, loaded.themeNumber);
		assertEquals(16, loaded.fontSize);
		assertEquals("Serif", loaded.fontName);
		assertTrue(loaded.themeLabelColorful);
		assertEquals(3, loaded.lastSession.searchHunterRank);
		assertEquals(false, loaded.lastSession.searchMatome);
		assertEquals(50, loaded.lastSession.searchMaxCount);
		assertEquals(config.lastSession.searchSkills, loaded.lastSession.searchSkills);
	}

	@Test
	void garbageOrMissingValuesFallBackToDefaults() throws Exception {
		Path file = dir.resolve("PSConfig.ini");
		// A non-numeric fontSize, an unreadable boolean and an unknown skill name each fall back
		// to the default or to no skills, while the valid themeNumber is still read.
		Files.writeString(file, "fontSize=big\nthemeNumber=1\nsearchMatome=perhaps\nsearchSkills=無いスキル\n");
		PSConfig loaded = PSConfig.load(file.toString());
		PSConfig defaults = new PSConfig();
		assertEquals(defaults.fontSize, loaded.fontSize);
		assertEquals(1, loaded.themeNumber);
		assertEquals(defaults.lastSession.searchMatome, loaded.lastSession.searchMatome);
		assertEquals(0, loaded.lastSession.searchSkills.size());
		// Loading a file that does not exist gives the default font size.
		assertEquals(defaults.fontSize, PSConfig.load(dir.resolve("none.ini").toString()).fontSize);
	}
}
