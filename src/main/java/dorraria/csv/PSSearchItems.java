/*
 * Holds per-item usable counts for searches over owned items. It answers whether an item may be
 * used and how many of a grouped decoration are available.
 */
package dorraria.csv;

import java.util.Map;

import dorraria.PSItem;

/**
 * 所持品で検索するときの使用可能数
 */
public class PSSearchItems {
	/** アイテムごとの使用可能数。Integer.MAX_VALUE は無制限。チェックページが設定するまでnull */
	public Map<PSItem, Integer> searchUsableCount = null;

	/**
	 * 使用可能数が1以上のアイテムならtrue。一覧に無かったアイテムはfalse。
	 */
	public boolean isCandidateChecked(PSItem item) {
		// A null map and a missing entry both give false.
		Integer count = (searchUsableCount == null) ? null : searchUsableCount.get(item);
		return count != null && count > 0;
	}

	/**
	 * 装飾品の使用可能数。まとめた仮想アイテムは中の実アイテムの合計で、
	 * 数の無いもの・無制限のものが一つでもあれば無制限 (null)。
	 */
	public Integer getUsableCount(PSItem item) {
		// Expects the map to be set. For a real item it returns the entry, which is null when the
		// item is absent.
		if (item.sameGroup == null) return searchUsableCount.get(item);
		int sum = 0;
		for (PSItem member : item.sameGroup) {
			Integer count = searchUsableCount.get(member);
			// Members with counts 2 and 3 give 5. If one member is missing or unlimited, the
			// result is null.
			if (count == null || count == Integer.MAX_VALUE) return null;
			sum += count;
		}
		return sum;
	}
}
