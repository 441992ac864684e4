/*
 * Wraps an item as a search node that carries its groupings: virtual members, equal-performance
 * armours, weaker children and charm groups. Virtual nodes are cached per part and slot in a
 * static table, so each combination has one shared node. Ordering is by part, then item creation
 * number, then node creation number.
 */
package dorraria;

import java.util.ArrayList;

import dorraria.skillset.SkillSet;

/**
 * 探索用にPSItemを包むノード。
 * まとめ（仮想防具）、同一性能の防具、下位互換の防具（子）を保持する。
 */
public class PSWrap implements Comparable<PSWrap> {
	private static int seqCounter = 0;
	/** 部位 0-5、スロット -2〜3 ごとに共有する仮想ノード */
	private static final PSWrap[][] VIRTUAL_WRAPS = new PSWrap[6][6];

	private final int seq = ++seqCounter;

	public PSItem item;
	public ArrayList<PSWrap> virtualList;		// まとめた防具
	public SkillSet maskedSkills;				// 検索スキルの列に合わせたスキル
	public int maskedSkillsSummary;				// 検索スキルへの寄与の見積り
	public ArrayList<PSWrap> childArmors = new ArrayList<PSWrap>();	// 下位互換
	public ArrayList<PSWrap> sameArmors = new ArrayList<PSWrap>();	// 同一スキル・同一スロット
	public ArrayList<PSWrap> charmGroup;		// まとめたお守り
	public ArrayList<PSWrap> charmGroupSeek;

	public PSWrap(PSItem item) {
		this.item = item;
	}

	public static synchronized PSWrap getVirtualWrap(int type, int slot) {
		// The slot is shifted by 2 so that -2 to 3 map to columns 0 to 5; slot -1 uses column 1.
		// type must be 0 to 5. Synchronized, so concurrent callers get the same cached node.
		PSWrap wrap = VIRTUAL_WRAPS[type][slot + 2];
		if (wrap == null) {
			wrap = new PSWrap(PSItem.getVirtualItem(type, slot));
			VIRTUAL_WRAPS[type][slot + 2] = wrap;
		}
		return wrap;
	}

	/**
	 * 防御順の比較に使う防御力。まとめた防具は最も高いものの値。
	 */
	public int getDeffence() {
		// An item of 40 with virtual members of 38 and 52 gives 52.
		int def = item.deffence;
		if (virtualList != null) {
			for (PSWrap w : virtualList) {
				def = Math.max(def, w.item.deffence);
			}
		}
		return def;
	}

	/**
	 * 部位、アイテムのデータ順（生成順）で並べる。異なるノードが等しくなることはない。
	 */
	@Override
	public int compareTo(PSWrap o) {
		if (item.itemType != o.item.itemType) return item.itemType < o.item.itemType ? -1 : 1;
		if (item.seq != o.item.seq) return item.seq < o.item.seq ? -1 : 1;
		// The last tie-break keeps two wraps of the same item distinct, so sorted collections do
		// not merge them.
		return Integer.compare(seq, o.seq);
	}

	@Override
	public String toString() {
		return item.name;
	}
}
