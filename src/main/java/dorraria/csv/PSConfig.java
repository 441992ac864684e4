/*
 * Saves appearance settings and the last search conditions as a UTF-8 properties file. load starts
 * from the field defaults and overwrites each key it can parse, so a missing or malformed key
 * leaves only that field at its default; save writes the same keys back. Searched skills are
 * stored by activated skill name and resolved through the skill categories on load, so game data
 * must be read first, as Repository.init does.
 */
package dorraria.csv;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import dorraria.skillset.SkillPoint;
import dorraria.skillset.SkillSet;

/**
 * 保存する設定
 */
public class PSConfig {
	/**
	 * load fills this default session field by field.
	 */
	public PSSession lastSession = new PSSession();	// 前回の検索条件
	public int themeNumber = 0;
	public String fontName = "Dialog";
	public int fontStyle = 0;
	public int fontSize = 12;
	public boolean themeLabelColorful = false;

	/**
	 * 設定ファイルを読む。ファイルが無ければ既定値、読めない値はその項目だけ既定値。
	 */
	public static PSConfig load(String file) {
		PSConfig config = new PSConfig();
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
			p.load(in);
		} catch (NoSuchFileException e) {
			return config;
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		config.themeNumber = getInt(p, "themeNumber", config.themeNumber);
		config.fontName = p.getProperty("fontName", config.fontName);
		config.fontStyle = getInt(p, "fontStyle", config.fontStyle);
		config.fontSize = getInt(p, "fontSize", config.fontSize);
		config.themeLabelColorful = getBoolean(p, "themeLabelColorful", config.themeLabelColorful);
		PSSession s = config.lastSession;
		s.searchHunterRank = getInt(p, "searchHunterRank", s.searchHunterRank);
		s.searchTownRank = getInt(p, "searchTownRank", s.searchTownRank);
		s.searchGenderType = getInt(p, "searchGenderType", s.searchGenderType);
		s.searchHunterType = getInt(p, "searchHunterType", s.searchHunterType);
		s.searchWeaponSlotCount = getInt(p, "searchWeaponSlotCount", s.searchWeaponSlotCount);
		s.searchCharmCSVLevel = getInt(p, "searchCharmCSVLevel", s.searchCharmCSVLevel);
		try {
			// Has its own try because getInt only handles int values.
			s.searchMaxCount = Long.parseLong(p.getProperty("searchMaxCount", String.valueOf(s.searchMaxCount)));
		} catch (NumberFormatException e) {
			// 既定値のまま
		}
		s.searchMatome = getBoolean(p, "searchMatome", s.searchMatome);
		s.searchFukugo = getBoolean(p, "searchFukugo", s.searchFukugo);
		s.searchPlusOneFast = getBoolean(p, "searchPlusOneFast", s.searchPlusOneFast);
		s.searchCharmMatome = getBoolean(p, "searchCharmMatome", s.searchCharmMatome);
		s.searchOrderByDeffence = getBoolean(p, "searchOrderByDeffence", s.searchOrderByDeffence);
		// Names that match no skill point are skipped.
		for (String name : p.getProperty("searchSkills", "").split(",")) {
			SkillPoint point = Repository.getSkillCategories().findPointByFixedName(name);
			// Restores the point's kind, value and direction as one search column.
			if (point != null) s.searchSkills.set(point.skillKind, point.skillPoint, point.positiveRange);
		}
		return config;
	}

	/**
	 * 設定ファイルに書く。検索スキルは発動スキル名で残す。
	 */
	public void save(String file) throws IOException {
		Properties p = new Properties();
		p.setProperty("themeNumber", String.valueOf(themeNumber));
		p.setProperty("fontName", fontName);
		p.setProperty("fontStyle", String.valueOf(fontStyle));
		p.setProperty("fontSize", String.valueOf(fontSize));
		p.setProperty("themeLabelColorful", String.valueOf(themeLabelColorful));
		PSSession s = lastSession;
		p.setProperty("searchHunterRank", String.valueOf(s.searchHunterRank));
		p.setProperty("searchTownRank", String.valueOf(s.searchTownRank));
		p.setProperty("searchGenderType", String.valueOf(s.searchGenderType));
		p.setProperty("searchHunterType", String.valueOf(s.searchHunterType));
		p.setProperty("searchWeaponSlotCount", String.valueOf(s.searchWeaponSlotCount));
		p.setProperty("searchCharmCSVLevel", String.valueOf(s.searchCharmCSVLevel));
		p.setProperty("searchMaxCount", String.valueOf(s.searchMaxCount));
		p.setProperty("searchMatome", String.valueOf(s.searchMatome));
		p.setProperty("searchFukugo", String.valueOf(s.searchFukugo));
		p.setProperty("searchPlusOneFast", String.valueOf(s.searchPlusOneFast));
		p.setProperty("searchCharmMatome", String.valueOf(s.searchCharmMatome));
		p.setProperty("searchOrderByDeffence", String.valueOf(s.searchOrderByDeffence));
		List<String> names = new ArrayList<String>();
		SkillSet skills = s.searchSkills;
		for (int i = 0; i < skills.size(); i++) {
			// Each searched column is matched to a named skill point. A column with no match is
			// left out of the saved list, so it is gone after the next load.
			SkillPoint point = Repository.getSkillCategories().getMatchSkillPoint(new SkillPoint(skills.kind(i), skills.point(i), skills.positive(i)));
			if (point != null) names.add(point.pointName);
		}
		p.setProperty("searchSkills", String.join(",", names));
		try (Writer out = Files.newBufferedWriter(Path.of(file), StandardCharsets.UTF_8)) {
			p.store(out, "DorraRia");
		}
	}

	private static int getInt(Properties p, String key, int defaultValue) {
		try {
			// A missing key falls back to the text of defaultValue. trim lets values with
			// surrounding spaces still parse.
			return Integer.parseInt(p.getProperty(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static boolean getBoolean(Properties p, String key, boolean defaultValue) {
		String value = p.getProperty(key, String.valueOf(defaultValue)).trim();
		// Only exact "true" or "false" is accepted. parseBoolean alone would ignore case and read
		// any other text as false.
		if (value.equals("true") || value.equals("false")) return Boolean.parseBoolean(value);
		return defaultValue;
	}
}
