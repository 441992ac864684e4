/*
 * Loads one game's CSV data from a classpath resource folder into the shared Repository stores.
 * readAll keeps a fixed order: skills come first because item and charm rows look up skill kinds
 * by name, then items, then the bundled charm table if the folder has one, and compound skills
 * last, only when the game resource reports them. Every file passes through readLines, which keeps
 * line numbers so that charm rows that fail can be reported. Those failures collect in a static
 * list that each charm read clears first. Subclasses only pass a different folder.
 */
package data.data_mhp3;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dorraria.PSItem;
import dorraria.PSItemMaterial;
import dorraria.PSItemType;
import dorraria.csv.Repository;
import dorraria.skillset.SkillCategories;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillPoint;

/**
 * ゲームデータ（CSV）の読み込み。書式は README を参照。
 */
public class MHP3DataIO {
	/**
	 * When an item or charm skill column holds this name, it sets the copy-body flag instead of
	 * adding a skill entry.
	 */
	private static final String COPIE_SKILL = "胴系統倍化";

	/**
	 * Static, so it is shared by every instance and subclass, and holds only the failures of the
	 * most recent charm read.
	 */
	private static final List<String> charmErrors = new ArrayList<String>();

	private final String folder;

	public MHP3DataIO() {
		this("/data/data_mhp3/");
	}

	/**
	 * @param folder データのあるリソースフォルダ
	 */
	protected MHP3DataIO(String folder) {
		this.folder = folder;
	}

	/**
	 * An unknown part name or skill name aborts the whole read with IOException. Blank numeric
	 * columns 2 to 8 read as 0 through toInt, but a malformed number throws NumberFormatException.
	 */
	public void readAll() throws IOException {
		readSkills(readResource("skill.csv").values());
		for (String[] c : readResource("item.csv").values()) {
			// The part index is the position of column 0 in TYPE_NAMES, or -1 when the name is not
			// listed, which the next line rejects.
			PSItem item = new PSItem(PSItem.TYPE_NAMES.indexOf(c[0]), c[1]);
			if (item.itemType < 0) throw new IOException("不明な部位: " + c[0]);
			item.genderType = toInt(c[2]);
			item.hunterType = toInt(c[3]);
			item.rareRank = toInt(c[4]);
			item.slotCount = toInt(c[5]);
			item.existHunterRank = toInt(c[6]);
			item.existTownRank = toInt(c[7]);
			item.deffence = toInt(c[8]);
			// Each material entry is "name x count". The last 'x' splits it, so "Boxx2" gives name
			// "Box" and count 2. Entries with no x, or with x as the first character, are skipped,
			// and so is an empty column.
			for (String m : c[9].split("/")) {
				int x = m.lastIndexOf('x');
				if (x <= 0) continue;
				PSItemMaterial material = new PSItemMaterial();
				material.name = m.substring(0, x);
				material.count = Integer.parseInt(m.substring(x + 1));
				item.materials.add(material);
			}
			// Skill pairs for items begin at column 10.
			readItemSkills(item, c, 10);
			Repository.getBaseItems().listOfType(item.itemType).add(item);
		}
		// charm.csv is optional, unlike the files read through readResource, which throw when
		// missing.
		InputStream charmTable = MHP3DataIO.class.getResourceAsStream(folder + "charm.csv");
		if (charmTable != null) {
			readCharms(PSItemType.TYPE_CHARM, charmTable, Repository.getCharmDB().listCharm);
		}
		if (Repository.getResource().existFukugo()) {
			readFukugo(readResource("fukugo.csv").values());
		}
	}

	/**
	 * 複合スキル: 複合スキル名,含むスキル名,...
	 */
	private static void readFukugo(Collection<String[]> lines) throws IOException {
		SkillCategories categories = Repository.getSkillCategories();
		for (String[] c : lines) {
			ArrayList<SkillPoint> points = new ArrayList<SkillPoint>();
			for (String name : c) {
				SkillPoint point = categories.findPointByFixedName(name);
				if (point == null) throw new IOException("不明なスキル: " + name);
				points.add(point);
			}
			Repository.getFukugo().mapFukugo.put(points.remove(0), points);
		}
	}

	/**
	 * スキル定義: カテゴリ,スキル系統,ポイント,スキル名
	 */
	private void readSkills(Collection<String[]> lines) {
		// A skill kind is created the first time its name is seen, so several rows sharing column
		// 1 add their points to one kind. The positive flag comes from the sign: 10 is positive,
		// while -10 and 0 are not.
		SkillCategories categories = Repository.getSkillCategories();
		for (String[] c : lines) {
			SkillKind kind = categories.findKindByName(c[1]);
			if (kind == null) {
				kind = new SkillKind(c[1]);
				categories.addSkillKind(kind);
			}
			int point = Integer.parseInt(c[2]);
			SkillPoint skillPoint = new SkillPoint(kind, point, point > 0);
			skillPoint.pointName = c[3];
			categories.addCategory(c[0]).add(skillPoint);
		}
	}

	/**
	 * 列 from 以降の「スキル系統,ポイント」の組をアイテムに設定する
	 */
	private static void readItemSkills(PSItem item, String[] c, int from) throws IOException {
		// The loop stops once no full pair remains, so an odd trailing column is ignored. With
		// from 2 and 6 columns it reads pairs (2,3) and (4,5). A blank kind name skips its pair.
		for (int i = from; i + 1 < c.length; i += 2) {
			if (c[i].isEmpty()) continue;
			if (c[i].equals(COPIE_SKILL)) {
				item.isCopieSkill = true;
				continue;
			}
			SkillKind kind = Repository.getSkillCategories().findKindByName(c[i]);
			if (kind == null) throw new IOException("不明なスキル: " + c[i]);
			// A non-numeric point throws NumberFormatException, which readAll lets propagate and
			// readCharms turns into an error row.
			item.skills.set(kind, Integer.parseInt(c[i + 1]), true);
		}
	}

	/**
	 * お守りCSV: 名前,スロット,スキル系統1,ポイント1,スキル系統2,ポイント2
	 * 読めない行は飛ばし、その行番号を getCharmErrors() に残す。
	 */
	public void readCharmCSVFile(int type, String file, List<PSItem> out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			readCharms(type, in, out);
		}
	}

	private static void readCharms(int type, InputStream in, List<PSItem> out) throws IOException {
		// Cleared at the start so that getCharmErrors reflects only this read.
		charmErrors.clear();
		for (Map.Entry<Integer, String[]> line : readLines(in).entrySet()) {
			String[] c = line.getValue();
			try {
				PSItem item = new PSItem(type, c[0]);
				item.slotCount = Integer.parseInt(c[1]);
				// A slot count outside 0 to 3 counts as a bad row.
				if (item.slotCount < 0 || item.slotCount > 3) throw new IOException("スロット数 " + c[1]);
				readItemSkills(item, c, 2);
				out.add(item);
			} catch (IOException | RuntimeException e) {
				charmErrors.add(line.getKey() + "行目: " + String.join(",", c));
			}
		}
	}

	/**
	 * 最後に読んだお守りCSVの読めなかった行
	 */
	public static List<String> getCharmErrors() {
		// Returns a copy, so callers cannot change the shared static list.
		return new ArrayList<String>(charmErrors);
	}

	private Map<Integer, String[]> readResource(String name) throws IOException {
		InputStream in = MHP3DataIO.class.getResourceAsStream(folder + name);
		if (in == null) throw new IOException("データがありません: " + folder + name);
		// try (in) closes the resource stream once the lines are read.
		try (in) {
			return readLines(in);
		}
	}

	/**
	 * UTF-8のCSVを行番号つきで読む。空行と # で始まる行は飛ばす。
	 */
	private static Map<Integer, String[]> readLines(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		Map<Integer, String[]> lines = new LinkedHashMap<Integer, String[]>();
		String line;
		// Line numbers count every physical line, skipped ones included, so they match the file as
		// the user sees it. The LinkedHashMap keeps file order.
		for (int number = 1; (line = reader.readLine()) != null; number++) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			// The limit -1 keeps trailing empty columns, so "a,b,," gives four entries and fixed
			// column indexes stay valid.
			String[] cols = line.split(",", -1);
			for (int i = 0; i < cols.length; i++) cols[i] = cols[i].trim();
			lines.put(number, cols);
		}
		return lines;
	}

	private static int toInt(String s) {
		// A blank column means 0.
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}
}
