/*
 * Describes one item, whether armour part, charm or decoration, with its stats, skill points and
 * materials. Each instance takes a number from a static counter, which PSArmorSet and PSWrap use
 * as a stable data order. Virtual items made by getVirtualItem stand for a slot count, a copy-body
 * part or an empty charm rather than a real item.
 */
package dorraria;

import java.util.ArrayList;
import java.util.List;

import dorraria.skillset.SkillSet;

/**
 * PSItem
 * 防具・お守り・装飾品ひとつの情報を保持するベースクラス
 */
public class PSItem implements PSItemType {
	/** 種別 (PSItemType) 順の部位名 */
	public static final List<String> TYPE_NAMES = List.of("頭", "胴", "腕", "腰", "脚", "お守り", "装飾品");
	/**
	 * Read and increased in each constructor, so seq follows creation order.
	 */
	private static int seqCounter = 0;

	/** 生成順の番号。組み合わせの比較に使う */
	final int seq = ++seqCounter;

	public int itemType;				// 種別 (PSItemType)
	public String name;					// 名前
	public int rareRank;				// レア度
	public int existHunterRank;			// 出現ハンターランク
	public int existTownRank;			// 出現村ランク
	public int genderType;				// 0:共通 1:男 2:女
	public int hunterType;				// 0:共通 1:剣士 2:ガンナー
	public int deffence;				// 防御力
	public int slotCount;				// スロット数 0-3
	public boolean isCopieSkill;		// 胴系統倍化（胴のスキルを複写する）
	public boolean isVirtual;			// 仮想アイテム（まとめ）
	public SkillSet skills = new SkillSet();
	public ArrayList<PSItem> sameGroup;	// 仮想アイテムにまとめた実アイテム
	public ArrayList<PSItemMaterial> materials = new ArrayList<PSItemMaterial>();
	public boolean viewFound;			// 検索結果に登場した
	public int viewCount;				// 検索結果に登場した回数

	public PSItem(int itemType, String name) {
		this.itemType = itemType;
		this.name = name;
	}

	/**
	 * スロット数ごとの仮想アイテムを作る。slot -1 は胴系統倍化、-2 はお守りなし。
	 */
	public static PSItem getVirtualItem(int type, int slot) {
		// Type 0 with slot 2 gives a head slot-2 name and slotCount 2. Slots -1 and -2 get special
		// names, and max turns their slotCount into 0.
		String name;
		if (slot == -1) {
			name = "[胴系統倍化]";
		} else if (slot == -2) {
			name = "[お守りなし]";
		} else {
			// TYPE_NAMES.get throws for a type outside 0 to 6.
			name = "[" + TYPE_NAMES.get(type) + " スロット" + slot + "]";
		}
		PSItem item = new PSItem(type, name);
		item.isVirtual = true;
		item.isCopieSkill = (slot == -1);
		item.slotCount = Math.max(slot, 0);
		return item;
	}

	public String getTypeName() {
		return TYPE_NAMES.get(itemType);
	}

	/**
	 * アイテム詳細欄に表示するテキスト
	 */
	public String getFormatted() {
		StringBuilder str = new StringBuilder();
		str.append(name).append("\n");
		str.append("部位: ").append(getTypeName()).append("\n");
		str.append("レア度: ").append(rareRank).append("\n");
		str.append("防御力: ").append(deffence).append("\n");
		str.append("スロット: ").append(slotCount).append("\n");
		str.append("HR: ").append(existHunterRank).append(" 村: ").append(existTownRank).append("\n");
		// Copy-body items show the flag name instead of their own skills.
		str.append("スキル: ").append(isCopieSkill ? "胴系統倍化" : skills.toString()).append("\n");
		str.append("素材:\n");
		for (PSItemMaterial m : materials) {
			// Each material is written as its name followed by "x" and its count.
			str.append("  ").append(m.name).append(" x").append(m.count).append("\n");
		}
		return str.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
