/*
 * Static holder of the chosen game's resource, item lists, skill categories, compound skills,
 * charm table and config. The game is fixed at class load from a system property. init reads the
 * CSV data and then the config, in that order, because config loading resolves skill names against
 * the categories just read.
 */
package dorraria.csv;

import java.io.IOException;
import java.io.UncheckedIOException;

import data.data_mhp3.MHP3Resource;
import dorraria.skillset.SkillCategories;
import dorraria.skillset.SkillFukugo;

/**
 * ゲームデータと設定の置き場
 */
public class Repository {
	/** ゲームは起動時のシステムプロパティ game (MHP3, MH3G, MHP2G) で選ぶ。既定は MHP3 */
	private static final GameResource resource = createResource(System.getProperty("game", "MHP3"));
	private static final PSBaseItems baseItems = new PSBaseItems();
	private static final SkillCategories skillCategories = new SkillCategories();
	private static final SkillFukugo fukugo = new SkillFukugo();
	private static final PSCharmDB charmDB = new PSCharmDB();
	private static PSConfig config = new PSConfig();
	private static boolean initialized = false;

	private static GameResource createResource(String game) {
		// Case-insensitive; any unrecognised name falls back to MHP3.
		switch (game.toUpperCase()) {
		case "MH3G": return new MH3GResource();
		case "MHP2G": return new MHP2GResource();
		default: return new MHP3Resource();
		}
	}

	/**
	 * ゲームデータを読み込む（二度目以降は何もしない）
	 */
	public static synchronized void init() {
		// initialized is set only after both steps succeed.
		if (initialized) return;
		try {
			resource.readCSV();
		} catch (IOException e) {
			// Wrapped so that callers need not declare IOException.
			throw new UncheckedIOException(e);
		}
		config = PSConfig.load(resource.getConfigFile());
		initialized = true;
	}

	public static PSConfig getConfig() {
		// Returns the defaults until init has run.
		return config;
	}

	public static GameResource getResource() {
		return resource;
	}

	public static PSBaseItems getBaseItems() {
		return baseItems;
	}

	public static SkillCategories getSkillCategories() {
		return skillCategories;
	}

	public static SkillFukugo getFukugo() {
		return fukugo;
	}

	public static PSCharmDB getCharmDB() {
		return charmDB;
	}
}
