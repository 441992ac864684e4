/*
 * Searches, for each armor set, for skill sets that reach beyond the search skills, either by
 * extra skills or by higher points. It tests each candidate by building a DecorationMatcherFixed
 * for it. findAnyPlusOne starts from the entry skill sets made in the constructor and raises one
 * seekList skill at a time, taking candidates from the end of a list, so the search runs depth
 * first. Hits go through addToResult into matchedResult. Each armor set's outcome is cached in
 * baseScanned, and getResultMap, getResultAsText and tryFixMinus read those two maps afterwards.
 * The public flags must be set before searching, because they change how the queue grows and
 * whether armor sets are kept.
 */
package dorraria.decoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import dorraria.PSArmorSet;
import dorraria.csv.PSSearchItems;
import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.gui.progress.IProgress;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillPoint;
import dorraria.skillset.SkillSet;

/**
 * <b>＋スキルの全パターンを探す</b>
 */
public class PlusOneFinder {

	private final PSSession session;

	private final SkillSet searchSkill;

	/**
	 * Entry skill sets that findAnyPlusOne starts from, produced once by the repository's
	 * searchFilter for this session and skills.
	 */
	private final TreeSet<SkillSet> listSearchSkills;

	private final PSSearchItems items;

	/** テストごとにSessionが違うのでセットアップし直し */
	private final Map<SkillSet, DecorationMatcherFixed> matcherCache;

	/** 動的結果 */
	private final Map<SkillSet, Set<PSArmorSet>> matchedResult;

	/**
	 * Maps each armor set to whether findAnyPlusOne found a match for it. A set that timed out is
	 * never written, so it is searched again on the next call. The key set also counts as the list
	 * of scanned sets for getResultMap and tryFixMinus.
	 */
	private final TreeMap<PSArmorSet, Boolean> baseScanned;

	/** 一個上げて成功を期待する順番のリスト。listSkillsからフィルタ */
	private final List<SkillPoint> seekList;

	public PlusOneFinder(PSSession session, SkillSet skills, PSSearchItems items) {
		super();
		this.session = session;
		this.searchSkill = skills;
		listSearchSkills = Repository.getFukugo().searchFilter(session, skills);
		this.items = items;
		matcherCache = new TreeMap<SkillSet, DecorationMatcherFixed>();
		matchedResult = new TreeMap<SkillSet, Set<PSArmorSet>>();
		seekList = new ArrayList<SkillPoint>();
		baseScanned = new TreeMap<PSArmorSet, Boolean>();
		// スキルポイントが正数のものだけを探索対象にする
		List<SkillPoint> listSkills = Repository.getSkillCategories().listPoints();
		// Only positive points are kept. findAnyPlusOne tries them in repository order, and
		// without nested find it stops at the first hit.
		for (SkillPoint p : listSkills) {
			if (p.skillPoint > 0) {
				seekList.add(p);
			}
		}
	}

	/** onlySkillScanの場合はアーマーセットを保持せず、スキルの組み合わせのみ記録する。 */
	public void addToResult(PSArmorSet set, SkillSet skills) {
		// NOTHING is compared by identity. In skill-only mode only the key matters, so the shared
		// empty set marks a combination as found, and the put is skipped when that mark is already
		// there.
		Set<PSArmorSet> pool = matchedResult.get(skills);
		if (onlySkillScan) {
			if (pool != NOTHING) {
				matchedResult.put(skills, NOTHING);
			}
			return;
		}
		if (pool == null) {
			pool = new TreeSet<PSArmorSet>();
			matchedResult.put(skills, pool);
		}
		pool.add(set);
	}

	/**
	 * 前回の装飾品配置結果から、検索スキルと異なるスキルセットを集める。
	 *
	 * @return 見つからなければnull
	 */
	public Set<SkillSet> quickFindPlusSkills(PSArmorSet set, SkillSet searchSkills, List<DecorationSlot> prevResult) {
		// マスク付きのスキル
		SkillSet searchMasked = searchSkills.getNamedSkillSetForDisplay();
		// For each slot layout, adds that layout's decoration skills to the set's own setSkills
		// object after calculateUseList, then keeps the display form if any of its kinds differs
		// in points from the masked search skills.
		Set<SkillSet> ret = new TreeSet<SkillSet>();
		for (DecorationSlot slot : prevResult) {
			set.calculateUseList(null);
			SkillSet skills = set.setSkills;
			skills.sum_all(slot.getFullDecorationSkills());
			skills = skills.getNamedSkillSetForDisplay();
			// 走査
			for (int i = 0; i < skills.size(); i++) {
				SkillKind kind = skills.kind(i);
				int point1 = skills.point(i);
				int point2 = searchMasked.pointOfKind(kind);
				// 異なれば可能性がある
				if (point1 != point2) {
					// One differing kind is enough, so the set is added once and the scan of its
					// kinds ends.
					ret.add(skills);
					break;
				}
			}
		}
		// +0件なら即刻離脱
		if (ret.isEmpty()) {
			return null;
		}
		// 5で割り切れない負の値で正方向指定のスキルがあれば、結果に補う
		boolean existToPositive = false;
		for (int i = 0; i < searchSkills.size(); i++) {
			int p = searchSkills.point(i);
			if (p < 0 && searchSkills.positive(i)) {
				if (p % 5 != 0) {
					existToPositive = true;
				}
			}
		}
		if (existToPositive) {
			Set<SkillSet> tempSet = new TreeSet<SkillSet>();
			for (SkillSet retSkill : ret) {
				SkillSet newSkill = new SkillSet();
				newSkill.set_all(retSkill);
				for (int i = 0; i < searchSkills.size(); i++) {
					int p = searchSkills.point(i);
					if (p < 0 && searchSkills.positive(i)) {
						if (p % 5 != 0) {
							// The search entry is added only when the kind is absent, so a point
							// already present in the result is never overwritten.
							if (newSkill.indexOfKind(searchSkills.kind(i)) < 0) {
								newSkill.set(searchSkills.kind(i), p, true);
							}
						}
					}
				}
				tempSet.add(newSkill);
			}
			ret = tempSet;
		}
		return ret;
	}

	/**
	 * Caches one matcher per skill set. Each matcher gets a session copy whose searchSkills is
	 * replaced, which leaves the shared session untouched. With nested find, reaching 500 entries
	 * clears the whole cache right after the insert, but the matcher just built is still returned.
	 */
	private DecorationMatcherFixed getMatcher(SkillSet skills) {
		DecorationMatcherFixed matcher = matcherCache.get(skills);
		if (matcher == null) {
			PSSession copySession = session.makeCopy();
			copySession.searchSkills = skills;
			matcher = new DecorationMatcherFixed(copySession);
			matcherCache.put(skills, matcher);
			// メモリー節約しよう
			if (useNestedFind && matcherCache.size() >= 500) {
				matcherCache.clear();
			}
		}
		return matcher;
	}

	/**
	 * Returns the set when the matcher fits decorations for skills and null otherwise. When result
	 * is non-null, the fitting slot layouts are appended to it. With no differing skills the exact
	 * skills are recorded, otherwise every differing set is recorded.
	 */
	private PSArmorSet findPlusOne(PSArmorSet set, SkillSet skills, List<DecorationSlot> result, boolean isBase) {
		DecorationMatcherFixed matcher = getMatcher(skills);
		// 基本＝＝ひな形のままマッチ可能か確認
		List<DecorationSlot> tempList = new ArrayList<DecorationSlot>();
		if (matcher.canHaveEnoughDecoration(set, true, tempList)) {
			if (result != null) {
				result.addAll(tempList);
			}
			Set<SkillSet> plusSet = quickFindPlusSkills(set, skills, tempList);
			if (plusSet == null) {
				addToResult(set, skills);
			} else {
				// 複数一致するケースがある
				for (SkillSet plusSkill : plusSet) {
					addToResult(set, plusSkill);
				}
			}
			return set;
		}
		return null;
	}

	/**
	 * ＋スキルを探索し、見つかったかどうかを返す。
	 *
	 * 結果は{@link #matchedResult}に記録する。
	 * @return ＋スキルが見つかればtrue
	 */
	public boolean findAnyPlusOne(PSArmorSet set, List<DecorationSlot> result, long timeout, List<DecorationSlot> prevResult,
			IProgress progress) {
		boolean match = false;
		wasTimeout = false;
		long startTick = System.currentTimeMillis();
		// 既にスキャン済み
		Boolean cached = baseScanned.get(set);
		if (cached != null) {
			return cached;
		}
		// 探索キュー、経路、評価済み
		ArrayList<SkillSet> queue = new ArrayList<SkillSet>();
		// passed holds bases already expanded; already holds raised candidates tried during this
		// call.
		HashSet<SkillSet> passed = new HashSet<SkillSet>();
		HashSet<SkillSet> already = new HashSet<SkillSet>();
		// 連鎖検索では入り口を複数
		queue.addAll(listSearchSkills);
		// Removing from the end makes the list a stack, so the most recently found plus-skill set
		// is expanded next.
		while (!queue.isEmpty() && (progress == null || !progress.isCanceled())) {
			// タイムアウト
			if (timeout > 0) {
				if (System.currentTimeMillis() >= startTick + timeout) {
					wasTimeout = true;
					break;
				}
			}
			// 探索スキル
			SkillSet baseSkill = queue.remove(queue.size() - 1);
			// スキップ
			if (passed.contains(baseSkill)) {
				continue;
			}
			passed.add(baseSkill);
			// 基本スキルで検索を実行
			DecorationMatcherFixed matcher = getMatcher(baseSkill);
			// prevResult is filled only by the first base that fits. Later bases reuse that same
			// layout instead of matching again.
			if (prevResult == null) {
				// 基本＝＝ひな形のままマッチ可能か確認
				List<DecorationSlot> tempList = new ArrayList<DecorationSlot>();
				if (!matcher.canHaveEnoughDecoration(set, true, tempList)) {
					continue;
				}
				prevResult = tempList;
			}
			Set<SkillSet> quick = quickFindPlusSkills(set, baseSkill, prevResult);
			if (quick != null) {
				for (SkillSet plusSkill : quick) {
					addToResult(set, plusSkill);
					// Only the combination of skill-only mode with nested find stops quick results
					// from being expanded further.
					if (!onlySkillScan || !useNestedFind) {
						queue.add(plusSkill);
					}
					match = true;
				}
			} else {
				// 空きスロットが無ければこれ以上探さない
				if (!DecorationMatcherFixed.existMoreSlot(prevResult)) {
					continue;
				}
			}
			// 各スキルを一段階上げて一致するか調べる
			for (SkillPoint seek : seekList) {
				// 存在していて限度に到達しているか？
				int seekIndex = baseSkill.indexOfKind(seek.skillKind);
				// Skips a skill the base already meets in its own direction. For example, a
				// positive base at 10 with seek point 10 is skipped, while a negative-direction
				// entry is skipped when at or below the seek point.
				if (seekIndex >= 0
						&& (baseSkill.positive(seekIndex) ? (baseSkill.point(seekIndex) >= seek.skillPoint) : (baseSkill.point(seekIndex) <= seek.skillPoint))) {
					continue;
				}
				// 同じ組み合わせは一度だけ調べる
				SkillSet skills = new SkillSet();
				skills.set_all(baseSkill);
				// Replaces that kind's point with the seek point, using the seek's own range flag.
				skills.set(seek.skillKind, seek.skillPoint, seek.positiveRange);
				if (already.contains(skills)) {
					continue;
				}
				already.add(skills);

				// In skill-only mode a combination already recorded for another set is not
				// retested.
				if (onlySkillScan && matchedResult.containsKey(skills)) {
					continue;
				}
				PSArmorSet plusOne = findPlusOne(set, skills, result, false);
				if (plusOne != null) {
					match = true;
					if (onlySkillScan) {
						// スキルのみの探索では残りも続けて調べる
					} else if (useNestedFind) {
						queue.add(skills);
					} else {
						// 最善の一つなので十分
						break;
					}
				}
			}
		}
		// Skipped after a timeout so that an incomplete false is not cached.
		if (!wasTimeout) baseScanned.put(set, match);
		return match;
	}

	/**
	 * マイナススキルを一つ上げた組み合わせで、スキャン済みのアーマーセットを再探索する。
	 */
	public void tryFixMinus(List<PSArmorSet> listArmorSet, List<DecorationSlot> slotList) {
		// Every negative entry that is not positive-direction is raised by one and flagged
		// positive, so -3 becomes -2. Each result is retested only against armor sets that were
		// already scanned, and hits are recorded through findPlusOne.
		TreeSet<SkillSet> needRetest = new TreeSet<SkillSet>();
		for (SkillSet test : matchedResult.keySet()) {
			for (int i = 0; i < test.size(); i++) {
				if (test.point(i) < 0 && !test.positive(i)) {
					SkillSet newTest = new SkillSet();
					newTest.set_all(test);
					newTest.set(test.kind(i), test.point(i) + 1, true);
					needRetest.add(newTest);
				}
			}
		}
		List<PSArmorSet> scan = new ArrayList<PSArmorSet>();
		for (PSArmorSet set : listArmorSet) {
			if (baseScanned.containsKey(set)) {
				scan.add(set);
			}
		}
		for (SkillSet test : needRetest) {
			for (PSArmorSet set : scan) {
				findPlusOne(set, test, slotList, false);
			}
		}
	}

	public static final TreeSet<PSArmorSet> CONFLICT = new TreeSet<PSArmorSet>();

	/**
	 * Identity marker for a skill combination found in skill-only mode. getResultMap passes it
	 * through without intersecting.
	 */
	public static final TreeSet<PSArmorSet> NOTHING = new TreeSet<PSArmorSet>();

	/**
	 * Intersects each recorded pool with the scanned sets, walking the smaller collection and
	 * looking up in the larger one. A null list means all scanned sets. Pools with no overlap are
	 * left out, and the exact search skills are removed.
	 */
	public Map<SkillSet, Set<PSArmorSet>> getResultMap(List<PSArmorSet> listArmorSet) {
		Map<SkillSet, Set<PSArmorSet>> result = new TreeMap<SkillSet, Set<PSArmorSet>>();
		Set<PSArmorSet> scan = new TreeSet<PSArmorSet>();
		if (listArmorSet == null) {
			scan.addAll(baseScanned.keySet());
		} else {
			for (PSArmorSet set : listArmorSet) {
				if (baseScanned.containsKey(set)) {
					scan.add(set);
				}
			}
		}
		for (SkillSet skills : matchedResult.keySet()) {
			Set<PSArmorSet> listHit = matchedResult.get(skills);
			Set<PSArmorSet> listFound = result.get(skills);
			if (listHit == NOTHING) {
				result.put(skills, NOTHING);
				continue;
			}
			Set<PSArmorSet> set1;
			Set<PSArmorSet> set2;
			if (listHit.size() > scan.size()) {
				set1 = listHit;
				set2 = scan;
			} else {
				set1 = scan;
				set2 = listHit;
			}
			for (PSArmorSet set : set2) {
				if (set1.contains(set)) {
					if (listFound == null) {
						listFound = new TreeSet<PSArmorSet>();
						result.put(skills, listFound);
					}
					listFound.add(set);
				}
			}
		}
		result.remove(searchSkill);
		return result;
	}

	/**
	 * 結果をテキストで返す
	 */
	public String getResultAsText(List<PSArmorSet> listArmorSet, boolean longFormat) {
		Map<SkillSet, Set<PSArmorSet>> map = getResultMap(listArmorSet);
		StringBuilder builder = new StringBuilder();
		boolean firstElement = true;
		if (longFormat) {
			builder.append(getResultAsText(listArmorSet, false));
			builder.append("\n");
		}
		builder.append(map.size() + " Types Found:");
		builder.append("[");
		for (SkillSet skill : map.keySet()) {
			if (longFormat) {
				builder.append("\n");
			} else if (firstElement) {
				firstElement = false;
			} else {
				builder.append(", ");
			}
			String skillName = getShortFormat(skill);
			int count = map.get(skill).size();
			if (onlySkillScan) {
				builder.append(skillName);
			} else {
				builder.append(skillName);
				if (longFormat) {
					for (PSArmorSet set : map.get(skill)) {
						builder.append("\n");
						builder.append(" -");
						builder.append(set);
					}
				} else {
					builder.append("(");
					builder.append(count);
					builder.append(")");
				}
			}
		}
		if (longFormat) {
			builder.append("\n");
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Keeps only kinds whose points differ from the search skills, with the positive flag taken
	 * from the sign. A kind that appears only in the search skills is not shown.
	 */
	public String getShortFormat(SkillSet skills) {
		SkillSet newSet = new SkillSet();
		SkillSet base = searchSkill;
		for (int i = 0; i < skills.size(); i++) {
			SkillKind kind = skills.kind(i);
			int point1 = skills.point(i);
			int point2 = base.pointOfKind(kind);
			if (point1 != point2) {
				newSet.set(kind, point1, point1 > 0);
			}
		}
		return newSet.getNamedSkillNameForSearch().toString();
	}

	/**
	 * Only acts in skill-only mode. Putting to an existing key during keySet iteration replaces
	 * the value without changing the TreeMap's structure. After baseScanned is cleared,
	 * getResultMap still reports these entries because NOTHING bypasses the intersection.
	 */
	public void trashGarbage() {
		if (onlySkillScan) {
			for (SkillSet skill : matchedResult.keySet()) {
				matchedResult.put(skill, NOTHING);
			}
			baseScanned.clear();
		}
	}

	/**
	 * With nested find, raised hits are queued for further raising instead of stopping at the
	 * first one, and the matcher cache is trimmed.
	 */
	public boolean useNestedFind = false;
	public boolean wasTimeout = false;
	public boolean onlySkillScan = false;
	public boolean debug = false;

}
