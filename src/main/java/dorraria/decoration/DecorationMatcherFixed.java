/*
 * Builds a list of decorations that can help the searched skills, then decides whether an armor
 * set's unmet skill points can be covered by filling its free slots. The constructor enumerates
 * multi-decoration combinations that exactly fill 1, 2 or 3 slots. It drops combinations that
 * another of the same width outdoes, and filters by rank and relevance. It then merges items with
 * identical target-column skills into virtual items, leaving _listDeco ordered by slot width.
 * canHaveEnoughDecoration runs a best-first search over DecorationSlot states, pruned by
 * getNeedSlotCount, whose per-kind slot-per-point weights are cached on first use. Caches held in
 * instance fields are shared and overwritten by every call on the same instance.
 */
package dorraria.decoration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import dorraria.PSArmorSet;
import dorraria.PSItem;
import dorraria.PSItemType;
import dorraria.PSWrap;
import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillSet;

/**
 * One instance holds the decoration list for a single search session, plus several caches that are
 * reused across calls. Results from one call can therefore depend on what earlier calls stored.
 */
public class DecorationMatcherFixed {
    public ArrayList<PSItem> _listDeco; // 普通＋合成済みの装飾品の一覧　(低スロットが先頭)
    public int[] _relationDeco; // 各装飾品への複合用リレーション
    public boolean _quickScan = true;

    // 検索条件
    public PSSession _session;
    /**
     * Taken from the session's searchSkills in the constructor. Its columns are the reference
     * layout that every fixColumnBy call here aligns skill sets to.
     */
    public SkillSet _targetSkills;
    /**
     * When true, canHaveEnoughDecoration clears _existAnotherSlot and _existAnotherSkill at the
     * start of each call.
     */
    public boolean _useAnotherCheck = false; // チェックするか
    public boolean _existAnotherSlot = false;
    public boolean _existAnotherSkill = false;

    public int[] decosScore;
    public boolean _debug = false;
    /**
     * If set, this second matcher is asked first with the same armor set and fullScan flag but no
     * result list. A false answer from it ends the check at once.
     */
    public DecorationMatcherFixed _conflictMatcher = null;
    public int[] _existRelation = null;
    public boolean _existConflict = false;
    DecorationSlot slot;

    /**
     * Order matters here. Combinations are generated and de-duplicated first, then filtered by
     * relevance and rank, and only then grouped by identical skills, so groups are formed among
     * the surviving items only.
     */
    public DecorationMatcherFixed(PSSession session) {
        this._session = session;
        this._targetSkills = _session.searchSkills;

        _listDeco = new ArrayList<PSItem>();
        ArrayList<PSItem> deco0 = new ArrayList<PSItem>();
        ArrayList<PSItem> deco1 = new ArrayList<PSItem>();
        ArrayList<PSItem> deco2 = new ArrayList<PSItem>();
        ArrayList<PSItem> deco3 = new ArrayList<PSItem>();

        {
            // 合成
            TreeSet<PSItem> matome = new TreeSet<PSItem>(new DecosComparator());
            // Combinations of widths 1, 2 and 3 all go into one TreeSet. An entry that compares
            // equal under DecosComparator to one already stored is not added again, so orderings
            // that compare equal leave a single item.
            createMatomeDeco(matome, 1, Repository.getBaseItems().listDecoration);
            createMatomeDeco(matome, 2, Repository.getBaseItems().listDecoration);
            createMatomeDeco(matome, 3, Repository.getBaseItems().listDecoration);
            // Copied into a list so that entries can be removed while other entries are still read
            // by index.
            ArrayList<PSItem> matomeDeco = new ArrayList<PSItem>(matome);

            // シンプル化する(同じスロット数で上位互換のあるものを除く)
            for (Iterator<PSItem> it = matomeDeco.iterator(); it.hasNext();) {
                PSItem item = it.next();
                for (int i = 0; i < matomeDeco.size(); i++) {
                    PSItem item2 = matomeDeco.get(i);
                    // Identity comparison, so an item is never measured against itself. The inner
                    // loop reads the list as it currently is, including any removals already made.
                    if (item != item2 && item.slotCount == item2.slotCount) {
                        if (item2.skills.isOver(item.skills)) {
                            it.remove();
                            break;
                        }
                    }
                }
            }

            // スロット単位 → 同スキル別
            for (int i = 0; i < matomeDeco.size(); i++) {
                PSItem deco = matomeDeco.get(i);
                // The display name becomes the skill string, whatever name the item had before.
                deco.name = deco.skills.toString();

                // An item is kept if it raises some searched skill in that skill's wanted
                // direction and meets either the hunter-rank limit or the town-rank limit. Meeting
                // one of the two is enough.
                if (decoIsForSkillKind(deco, _session.searchSkills) && (deco.existHunterRank <= _session.searchHunterRank
                        || deco.existTownRank <= _session.searchTownRank)) {
                    // Items whose width is outside 0 to 3 match no case and are dropped here.
                    switch (deco.slotCount) {
                        case 0:
                            deco0.add(deco);
                            break;
                        case 1:
                            deco1.add(deco);
                            break;
                        case 2:
                            deco2.add(deco);
                            break;
                        case 3:
                            deco3.add(deco);
                            break;
                    }
                }
            }

            // Widths are appended to _listDeco in ascending order, from 0 up to 3. Within each
            // width, the real items come first and the virtual group items follow them.
            for (int x = 0; x <= 3; x++) {
                ArrayList<PSItem> list = null;
                switch (x) {
                    case 0:
                        list = deco0;
                        break;
                    case 1:
                        list = deco1;
                        break;
                    case 2:
                        list = deco2;
                        break;
                    case 3:
                        list = deco3;
                        break;
                }

                // 同じスキル構成の装飾品を仮想アイテムにまとめる
                ArrayList<PSItem> dummyList = new ArrayList<PSItem>();
                for (int i = 0; i < list.size(); i++) {
                    PSItem baseItem = list.get(i);
                    if (baseItem.isVirtual == false) {
                        // Only the target columns are compared, so two decorations that differ
                        // only in skills outside the search count as the same here.
                        SkillSet baseSkills = baseItem.skills.fixColumnBy(_targetSkills);
                        PSItem dummy = null;
                        for (int j = i + 1; j < list.size(); j++) {
                            PSItem otherItem = list.get(j);
                            if (otherItem.isVirtual == false) {
                                SkillSet otherSkills = otherItem.skills.fixColumnBy(_targetSkills);
                                // A virtual item is created lazily on the first match. Its name,
                                // width and skills come from the first item of the group.
                                if (baseSkills.equals(otherSkills)) {
                                    if (dummy == null) {
                                        dummy = new PSItem(PSItemType.TYPE_CHARM, "珠 [" + baseSkills.canonicalString() + "]");
                                        dummy.slotCount = x;
                                        dummy.skills = baseSkills;
                                        dummy.isVirtual = true;
                                        dummyList.add(dummy);
                                    }
                                    if (dummy.sameGroup == null) {
                                        dummy.sameGroup = new ArrayList<PSItem>();
                                    }
                                    dummy.sameGroup.add(otherItem);
                                    // 削除する
                                    list.remove(j);
                                    j--;
                                }
                            }
                        }
                        if (dummy != null) {
                            if (dummy.sameGroup == null) {
                                dummy.sameGroup = new ArrayList<PSItem>();
                            }
                            // baseItem is only moved into the group when at least one match was found. A
                            // single item stays in the list as it is.
                            dummy.sameGroup.add(baseItem);
                            // Removing baseItem shifts the list left, so i is stepped back to
                            // examine the element now at position i.
                            list.remove(i);
                            i--;
                        }
                    }
                }
                // The group items are appended after the scan of this width ends. Because of this,
                // the scan above never sees them and never nests a group inside another.
                list.addAll(dummyList);
                _listDeco.addAll(list);
            }
        }
    }

    /**
     * Starts a recursive enumeration from an empty seed that is aligned to the target columns.
     * slotCount is both the total width of every combination produced and the room left to fill.
     */
    public void createMatomeDeco(TreeSet<PSItem> matomeDeco, int slotCount, ArrayList<PSItem> listDeco) {
        // 装飾品の１番目
        PSItem dummy1 = new PSItem(PSItemType.TYPE_DECORATION, "dummy1");
        dummy1.skills = new SkillSet().fixColumnBy(_targetSkills);
        dummy1.slotCount = slotCount;
        catDeco(matomeDeco, slotCount, dummy1, listDeco);
    }

    /**
     * Depth-first enumeration of the combinations. Each step adds one relevant decoration that
     * fits in the remaining room and recurses with that room reduced. The same decoration may be
     * chosen again, and every ordering is generated.
     */
    public void catDeco(TreeSet<PSItem> matomeDeco, int maxSlotCount, PSItem dummy, List<PSItem> listDeco) {
        // A combination is recorded only when its width is used up exactly. A decoration is chosen
        // only if it fits the remaining room, so that room never goes below zero.
        if (maxSlotCount <= 0) {
            matomeDeco.add(dummy);
            return;
        }
        for (int i = 0; i < listDeco.size(); i++) {
            PSItem deco = listDeco.get(i);
            if (decoIsForSkillKind(deco, _targetSkills) && maxSlotCount >= deco.slotCount) {
                SkillSet skills = new SkillSet().fixColumnBy(_targetSkills);
                skills.add_only(dummy.skills);
                skills.add_only(deco.skills);
                // Skills are combined through add_only and then aligned back to the target
                // columns, so every generated item has the same column layout.
                skills = skills.fixColumnBy(_targetSkills);
                PSItem next = new PSItem(PSItemType.TYPE_DECORATION, skills.toString()); // 生成物
                // The combination keeps the full starting width. For example, one 1-slot plus one
                // 2-slot decoration started from width 3 yields an item with slotCount 3.
                next.slotCount = dummy.slotCount;
                next.skills = skills;
                catDeco(matomeDeco, maxSlotCount - deco.slotCount, next, listDeco);
            }
        }
    }

    // スキル構成とスロット順
    public static class DecosComparator implements Comparator<PSItem> {
        @Override
        public int compare(PSItem t1, PSItem t2) {
            // Orders items by width first and then by skill set. The TreeSet in the constructor
            // uses this order, so two items that compare equal here count as duplicates.
            if (t1.slotCount < t2.slotCount) {
                return -1;
            }
            if (t1.slotCount > t2.slotCount) {
                return 1;
            }
            return t1.skills.compareTo(t2.skills);
        }

    }

    // 装飾品の効率(1ポイントあたりのスロット数)
    HashMap<SkillKind, Double[]> weight = new HashMap<SkillKind, Double[]>();

    /**
     * Returns the best slots-per-point ratio for a skill kind, using decorations no wider than
     * slotMax. Each entry is the minimum of slotCount divided by points over the decorations that
     * give at least 1 point in the wanted direction.
     */
    public double getDecorationWeight(SkillKind kind, boolean range, int slotMax) {
        Double[] weights = weight.get(kind);
        if (weights == null) {
            weights = new Double[5];
            for (int width = 0; width <= 3; width++) {
                // 10.0 stays in place when no decoration fits, which makes the later slot estimate
                // large for that skill.
                double savedWeight = 10.0;
                for (int i = 0; i < _listDeco.size(); i++) {
                    SkillSet skills = _listDeco.get(i).skills;
                    int kindIndex = skills.indexOfKind(kind);
                    if (kindIndex >= 0 && _listDeco.get(i).slotCount <= width) {
                        int point = skills.point(kindIndex);
                        // For a skill wanted in the negative direction, the sign is flipped so
                        // that a decoration giving -2 counts as 2 points.
                        if (range == false) {
                            point = -point;
                        }
                        if (point >= 1) {
                            double weight = point;
                            // Example: a 2-slot decoration giving 4 points rates 0.5, and a 1-slot
                            // decoration giving 1 point rates 1.0. Width 1 then stores 1.0, and
                            // widths 2 and 3 store 0.5.
                            weight = _listDeco.get(i).slotCount / weight;
                            if (weight < savedWeight) {
                                savedWeight = weight;
                            }
                        }
                    }
                }
                // Only entries 0 to 3 are filled. The whole array is stored in weight under the
                // kind alone, and later calls for that kind read from it.
                weights[width] = savedWeight;
            }
            weight.put(kind, weights);
        }
        return weights[slotMax];
    }

    // キーの集計のたびにメモリを使わないように
    public static class RelationKey {

        /**
         * One flag per column of the diff skill set, true when that column is still unmet in its
         * wanted direction.
         */
        boolean[] key;
        int hashCode;

        /**
         * Reuses the array when the column count is unchanged. hashCode packs the flags as bits
         * with the first column highest, so the pattern true, false, true gives 5.
         */
        public void set(SkillSet diffSkills) {

            if (key == null || key.length != diffSkills.size()) {
                key = new boolean[diffSkills.size()];
            }
            hashCode = 0;

            for (int i = 0; i < diffSkills.size(); i++) {
                // With more than 32 columns the earliest bits shift out of the int. equals still
                // compares every flag, so the only effect is more equal hash codes.
                hashCode <<= 1;
                key[i] = false;
                boolean range = diffSkills.positive(i);
                int point = diffSkills.point(i);
                // A column counts as unmet when its remaining point is positive for a positive
                // skill, or negative for a negative skill.
                if ((range && point > 0) || (!range && point < 0)) {
                    key[i] = true;
                    hashCode += 1;
                }
            }
        }

        /**
         * Deep-copies the flag array so the copy is unaffected by later set() calls on the
         * original.
         */
        public RelationKey makeCopy() {
            RelationKey another = new RelationKey();
            another.key = new boolean[key.length];
            another.hashCode = hashCode;
            for (int i = 0; i < key.length; i++) {
                another.key[i] = key[i];
            }
            return another;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        /**
         * Compares the cached hash first as a fast reject, then the length, then each flag.
         */
        @Override
        public boolean equals(Object t) {
            RelationKey target = (RelationKey) t;
            if (hashCode != target.hashCode) {
                return false;
            }
            if (key.length != target.key.length) {
                return false;
            }
            for (int i = 0; i < key.length; i++) {
                if (key[i] != target.key[i]) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Keyed only on which columns are unmet, not on how many points remain. The stored array is
     * returned as-is to every caller that hits it.
     */
    HashMap<RelationKey, int[]> relationCache = new HashMap<RelationKey, int[]>();
    /**
     * A single key object is refilled on each lookup, so a lookup allocates nothing when the cache
     * already has the answer.
     */
    RelationKey pooledKey = new RelationKey();

    /**
     * Wraps getPlusRelation with the cache. It computes the grouping only for an unmet-column
     * pattern it has not seen before.
     */
    public int[] getPlusRelationCached(SkillSet diffSkills) {

        pooledKey.set(diffSkills);
        if (relationCache.containsKey(pooledKey)) {
            return relationCache.get(pooledKey);
        }

        int[] ret = getPlusRelation(diffSkills);
        // pooledKey is overwritten on every call, so the map must keep a copy as its key. Otherwise a
        // later set() would change a key that is already stored.
        relationCache.put(pooledKey.makeCopy(), ret);
        return ret;

    }

    /**
     * Labels the unmet skills so that skills raised together by the same decoration share a
     * positive group number, while 0 means no partner. Example: with unmet A, B and C, a
     * decoration raising A and B gives {1,1,0}. A later one raising B and C pulls C into group 1.
     * Returns null when no pair is found.
     */
    public int[] getPlusRelation(SkillSet diffSkills) {
        // 不足スキルのうち、同じ装飾品で一緒に上がるものをグループ化して索引を作る
        int[] relation = new int[diffSkills.size()];
        boolean found = false;
        // Group numbers start at 1, so 0 can mean ungrouped. After merges, the numbers in use may
        // have gaps.
        int counter = 1;
        for (int i = 0; i < relation.length; i++) {
            relation[i] = 0;
        }
        for (int i = 0; i < diffSkills.size(); i++) {
            SkillKind kind = diffSkills.kind(i);
            boolean range = diffSkills.positive(i);
            int point = diffSkills.point(i);
            if ((range && point > 0) || (!range && point < 0)) {
                for (int k = 0; k < _listDeco.size(); k++) {
                    PSItem deco = _listDeco.get(k);
                    int kindIndex = deco.skills.indexOfKind(kind);
                    if (kindIndex >= 0) {
                        int decoPoint = deco.skills.point(kindIndex);
                        // Only a decoration that moves skill i in its wanted direction can link i
                        // to other skills.
                        if ((range && decoPoint > 0) || (!range && decoPoint < 0)) {
                            // The partner is every other unmet skill that the decoration also
                            // has, in whichever column of its skill set it stands.
                            for (int j = 0; j < diffSkills.size(); j++) {
                                if (i != j) {
                                    SkillKind kind2 = diffSkills.kind(j);
                                    // Looked up by kind rather than by index, because the
                                    // decoration's columns need not line up with the diff columns.
                                    int anotherDecoPoint = deco.skills.pointOfKind(kind2);
                                    if (anotherDecoPoint != 0) {
                                        boolean range2 = diffSkills.positive(j);
                                        int point2 = diffSkills.point(j);
                                        if ((range2 && point2 > 0) || (!range2 && point2 < 0)) {
                                            if ((range2 && anotherDecoPoint > 0) || (!range2 && anotherDecoPoint < 0)) {
                                                found = true;
                                                // idx1のリレーションIDと idx2のリレーションIDを同じにする
                                                if (relation[i] >= 1) {
                                                    if (relation[i] != relation[j]) {
                                                        if (relation[j] >= 1) {
                                                            // 通らない気がするが一応..
                                                            int org = relation[j];
                                                            for (int m = 0; m < relation.length; m++) {
                                                                if (relation[m] == org) {
                                                                    relation[m] = relation[i];
                                                                }
                                                            }
                                                        } else {
                                                            relation[j] = relation[i];
                                                        }
                                                    }
                                                } else if (relation[j] >= 1) {
                                                    if (relation[i] != relation[j]) {
                                                        if (relation[i] >= 1) {
                                                            int org = relation[i];
                                                            for (int m = 0; m < relation.length; m++) {
                                                                if (relation[m] == org) {
                                                                    relation[m] = relation[j];
                                                                }
                                                            }
                                                        } else {
                                                            relation[i] = relation[j];
                                                        }
                                                    }
                                                } else {
                                                    // Neither skill is grouped yet, so a new group
                                                    // number is opened for the pair.
                                                    relation[i] = counter;
                                                    relation[j] = counter;
                                                    counter++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (found) {
            return relation;
        }
        return null;
    }

    /**
     * Reused step buffer, reallocated only when the column count changes. It is overwritten by
     * each call.
     */
    int[] stepCache = null;
    /**
     * Estimates how many slots are still needed. For each unmet skill it multiplies the remaining
     * points by the best slots-per-point ratio for the widest available slot, rounds up, and sums
     * the results. A return of 0 means nothing is missing.
     */
    public int getNeedSlotCount(DecorationSlot slot) {
        int width = slot.getSlotMaxCount();
        int width2 = slot.getBodyAvailable();
        // The wider of the body's free width and the weapon side's maximum width picks the ratio,
        // so decorations that fit either side are considered.
        if( width2 > width ) {
            width = width2;
        }
        if( stepCache == null ||stepCache.length != slot.diffSkills.size() ) {
            stepCache = new int[slot.diffSkills.size()];
        }
        int[] stepCount = stepCache;
        for (int i = 0; i < stepCount.length; i++) {
            stepCount[i] = 0;
        }
        int needSlotCount = 0;
        for (int i = 0; i < slot.diffSkills.size(); i++) {
            SkillKind kind = slot.diffSkills.kind(i);
            boolean range = slot.diffSkills.positive(i);
            int point = slot.diffSkills.point(i);// マイナスの時の must が厳しい・・
            if (range == false) {
                // Negative-direction skills are flipped so that only a positive remainder counts
                // as unmet.
                point = -point;
            }
            if (point >= 1) {
                double weight = getDecorationWeight(kind, range, width);
                // The 0.1 stops a product that lands a hair above a whole number from rounding up.
                // Example: ratio 0.5 with 3 points gives 1.5, then 1.4, which rounds up to 2
                // slots.
                stepCount[i] = (int)Math.ceil(weight * point - 0.1);
            }
        }
        needSlotCount = 0;
        for (int i = 0; i < slot.diffSkills.size(); i++) {
            needSlotCount += stepCount[i];
        }
        if( needSlotCount==0 ) {
            return 0;
        }
        return needSlotCount;
    }

    SkillSet diffSkillCache = new SkillSet();
    static int maxQueue = 0;
    /**
     * Orders search states by their slotAvail values, then by the diff points. With full scan it
     * also orders by each decoration's weapon-side and body counts. The queue keeps only one of
     * any states that compare equal, so without full scan, states that differ only in decorations
     * collapse.
     */
    class QueueComparator implements Comparator {
        boolean _fullScan = false;
        public QueueComparator( boolean fullScan ) {
            _fullScan = fullScan;
        }
        @Override
        public int compare(Object o1, Object o2) {
            DecorationSlot slot1 = (DecorationSlot) o1;
            DecorationSlot slot2 = (DecorationSlot) o2;
            // Compared element by element, so the first differing value decides the order.
            // pollLast therefore takes the state that is greatest under this order first.
            for (int i = 0; i < slot1.slotAvail.length; i++) {
                int diff = slot1.slotAvail[i] - slot2.slotAvail[i];
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                }
            }
            for (int i = 0; i < slot1.diffSkills.size; i++) {
                int diff = slot1.diffSkills.listPoint[i] - slot2.diffSkills.listPoint[i];
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                }
            }
            if ( _fullScan ) {
                for (int i = 0; i < slot1.listDeco.size(); i++) {
                    int diff = slot1.mapDecoration.count(i) - slot2.mapDecoration.count(i);
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    }
                    diff = slot1.mapBodyDecoration.count(i) - slot2.mapBodyDecoration.count(i);
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    }
                }
            }
            return 0;
        }

    }

    /*
     * 装飾品の組み合わせで検索スキルの不足分をカバー出来るかを探索する
     */
    public boolean canHaveEnoughDecoration(PSArmorSet set, boolean fullScan, List<DecorationSlot> result) {
        // Runs a best-first search in which each state is a DecorationSlot holding the remaining
        // diff and free slots. A state is a hit when nothing is missing and, if required, owned
        // counts suffice. With fullScan false it returns at the first hit; otherwise every hit is
        // added to result.
        if (_useAnotherCheck) {
            _existAnotherSlot = false;
            _existAnotherSkill = false;
        }

        // コンフリクト用のチェックを先にかける
        if (_conflictMatcher != null) {
            if (!_conflictMatcher.canHaveEnoughDecoration(set, fullScan, null)) {
                return false;
            }
        }

        // The queue is ordered by QueueComparator, while already relies on DecorationSlot's own
        // equals and hashCode to skip states that were already expanded.
        TreeSet<DecorationSlot> queue = new TreeSet<DecorationSlot>(new QueueComparator(fullScan));
        HashSet<DecorationSlot> already = new HashSet<DecorationSlot>();
        boolean found = false;
        // The set's skill totals are recomputed for the target skills first, because setSkills is
        // read right after this.
        set.calculateUseList(_targetSkills);

        SkillSet masked = set.setSkills;
        // diffSkillCache is reused between calls, so diffSkill is overwritten on each call on this
        // instance.
        SkillSet diffSkill = diffSkillCache;
        // The remaining need is the searched skills minus what the armor set already gives, column
        // by column.
        diffSkill.set_all(_session.searchSkills);
        diffSkill.minus_fixed(masked);
        DecorationSlot slot = new DecorationSlot(_listDeco);
        // A negative weapon slot count is treated as zero slots when the state is built. The
        // original sign is still checked below.
        int slotCount = set.weaponSlotCount;
        if (slotCount < 0) {
            slotCount = 0;
        }
        slot.construct( diffSkill, set, slotCount);
        int needSlotCount = getNeedSlotCount(slot);
        // A negative weapon slot count means no search is run. The call succeeds only if nothing
        // is missing without any decoration.
        if( set.weaponSlotCount < 0 ) {
            if( needSlotCount==0 ) {
                // 関数のための例外判定
                if (result != null) {
                    result.add(slot);
                }
                return true;
            }
            return false;
        }
        // Pruned before searching when even the estimated slot need exceeds every free slot.
        if (needSlotCount > slot.totalAvailCount()) {
            return false;
        } else {
            if (_debug) {
                System.out.println( "enter       "+set );
                System.out.println( "searchSkill "+_session.searchSkills );
                System.out.println( "setSkill    "+set.setSkills );
                System.out.println("diffSkill   " + slot.diffSkills);
                System.out.println("test        " + needSlotCount + " <= " + slot.totalAvailCount());
            }
            queue.add(slot);
        }

        while (queue.isEmpty() == false) {
            slot = queue.pollLast();
            // Equal states can be queued more than once through different paths. Only the first
            // one taken out is expanded.
            if (already.contains(slot)) {
                continue;
            }
            already.add(slot);

            needSlotCount = getNeedSlotCount(slot);
            boolean hit = (needSlotCount <= 0);
            if( hit==true ) {
                if (_session.searchWithUsableStatus && _session.items != null) {
                    // A state that is complete but needs more of some decoration than the player
                    // owns is dropped without being expanded.
                    if (checkUsableCount(slot) == false) {
                        // 所持数が足りない
                        continue;
                    }
                }
            }
            // The same estimate applied to each state. A state that cannot fit the remainder is
            // dropped along with every state it could lead to.
            if (needSlotCount > slot.totalAvailCount()) {
                // 次回以降も見つけることは多分不可能
                continue;
            }
            if (hit) {
                // 終了
                found = true;
                if (result != null) {
                    result.add(slot);
                }
                // With full scan, a hit is recorded but not expanded, and the search goes on to
                // find other hits.
                if (fullScan == false) {
                    return found;
                }
                continue;
            }

            if (_debug) {
                System.out.println("diffSkill   " + slot.diffSkills);
                System.out.println("test        " + needSlotCount + " <= " + slot.totalAvailCount());
            }

            // Diff で加える
            // 本体は空きスロット幅、武器側は最大スロット幅に合う装飾品のみ
            int bodyWidth = slot.getBodyAvailable();
            int maxWidth = slot.getSlotMaxCount();
            // Each relevant decoration is tried on both sides. The body side takes only a
            // decoration exactly as wide as its free width, and the weapon side only one exactly
            // as wide as its maximum width. A null from either apply call means the placement
            // produced no new state.
            for (int i = 0; i < _listDeco.size(); i++) {
                PSItem deco = _listDeco.get(i);
                if (decoIsForDiffSkillFixed(deco, slot.diffSkills, _quickScan && result != null) ) {
                    if (bodyWidth == deco.slotCount) {
                        DecorationSlot next = slot.applyToBody(deco);
                        if (next != null) {
                            queue.add(next);
                        }
                    }
                    if (maxWidth == deco.slotCount) {
                        DecorationSlot next = slot.applyAutoFixed(deco);
                        if (next != null) {
                            queue.add(next);
                        }
                    }
                }
            }

        }
        // 戻り
        return found;
    }

    /**
     * Adds up the decorations placed on the weapon side and on the body and compares each total
     * with the usable count from the session's items. A null limit or Integer.MAX_VALUE counts as
     * unlimited.
     */
    public boolean checkUsableCount(DecorationSlot set) {
        // With no usable-count data loaded, every state passes.
        if (_session.items.searchUsableCount == null) {
            return true; // 事前チェック
        }

        // Body and weapon-side counts are merged first, so the limit applies to the total use of
        // each decoration.
        DecorationCount map = new DecorationCount(_listDeco);
        for (int i = 0; i < set.mapDecoration.size(); i++) { // 必要個数ベース
            map.add(set.mapDecoration.deco(i), set.mapDecoration.count(i));
        }
        for (int i = 0; i < set.mapBodyDecoration.size(); i++) {
            map.add(set.mapBodyDecoration.deco(i), set.mapBodyDecoration.count(i));
        }
        for (int i = 0; i < map.size(); i++) {
            PSItem item = map.deco(i);
            int count = map.count(i);
            Integer limit = _session.items.getUsableCount(item);
            if (limit != null && limit != Integer.MAX_VALUE) {
                if (count > limit) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rejects a decoration that pushes an already satisfied skill further in its wanted direction.
     * Any other decoration passes, including one that helps no unmet skill.
     */
    public boolean decoIsForDiffSkillFixed(PSItem item, SkillSet skills, boolean quickScan ) {
        // 既に満たしているスキルをさらに同じ向きに上げる装飾品は除外する
        for (int i = 0; i < skills.size(); i++) {
            SkillKind kind = skills.kind(i);
            boolean range = skills.positive(i);
            int point = skills.point(i);
            // Picks the columns already met: 0 or below for a positive skill, 0 or above for a
            // negative one.
            if (range ? point <= 0 : point >= 0) {
                for (int x = 0; x < item.skills.size; x++) {
                    SkillKind kind2 = item.skills.kind(x);
                    int point2 = item.skills.point(x);
                    if (kind == kind2) {
                        if (range) {
                            if (point2 > 0) {
                                if (point <= 0) {
                                    return false;
                                }
                            }
                        } else {
                            if (point2 < 0) {
                                if (point >= 0) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * True if the decoration moves at least one searched skill by 1 or more in that skill's wanted
     * direction. Columns the search does not include are ignored.
     */
    public boolean decoIsForSkillKind(PSItem item, SkillSet skills) {
        // 検索スキルのどれかを目的の向きに上げる装飾品か
        for (int i = 0; i < skills.size(); i++) {
            SkillKind kind = skills.kind(i);
            boolean range = skills.positive(i);
            int kindIndex = item.skills.indexOfKind(kind);
            if (kindIndex >= 0) {
                int point2 = item.skills.point(kindIndex);
                if (range) {
                    if (point2 >= 1) {
                        return true;
                    }
                } else {
                    if (point2 <= -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if any stored result still has at least one free slot. An empty list gives false.
     */
    public static boolean existMoreSlot(List<DecorationSlot> prevResult) {
        // 空きスロットが残っている結果があるか
        for (DecorationSlot slot : prevResult) {
            int available = slot.totalAvailCount();
            if (available >= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns how many weapon slots the best result actually used: the weapon slot count minus the
     * largest free weapon-slot count among the results. Example: 3 weapon slots, with results
     * leaving 1 and 2 free, gives 1. A count of zero or below is returned unchanged, and an empty
     * list returns the full count.
     */
    public int fixRealWeaponSlot(PSArmorSet set, List<DecorationSlot> prevResult) {
        // 武器スロットのうち実際に必要な数
        if (set.weaponSlotCount <= 0) {
            return set.weaponSlotCount;
        }
        int maxAvailable = 0;
        for (DecorationSlot slot : prevResult) {
            int available = slot.getWeaponSlotAvailable();
            if (available >= maxAvailable) {
                maxAvailable = available;
            }
        }
        return set.weaponSlotCount - maxAvailable;
    }

    /**
     * Tests whether the set still works without its charm, or with another charm from the current
     * charm's childArmors. It changes the set in place for each try and puts the original charm
     * back before returning. Returns false when the set has no charm entry.
     */
    public boolean isCharmHaveReplacement(PSArmorSet set, PSWrap noneItem) {
        // 再検索
        PSWrap charm = set.listItems.get(PSItemType.TYPE_CHARM);
        if (charm != null) {
            boolean found = false;
            // The set is tried with noneItem only when the current charm is not already noneItem.
            if (charm != noneItem) {
                set.listItems.set(PSItemType.TYPE_CHARM, noneItem);
                set.calculateUseList(_targetSkills);
                if (canHaveEnoughDecoration(set, false, null)) {
                    found = true;
                }
            }
            if (found == false) {
                // Stops at the first alternative that passes. Children that wrap the same item as
                // the current charm are skipped, since they would give the same result.
                for(PSWrap replace : charm.childArmors) {
                    // 同じアイテムは見ない
                    if (replace.item == charm.item) {
                        continue;
                    }
                    set.listItems.set(PSItemType.TYPE_CHARM, replace);
                    set.calculateUseList(_targetSkills);
                    if (canHaveEnoughDecoration(set, false, null)) {
                        found = true;
                        break;
                    }
                }
            }

            // 戻す
            set.listItems.set(PSItemType.TYPE_CHARM, charm);
            // Totals are recomputed after the charm is put back, so the set leaves this method in
            // the state it entered.
            set.calculateUseList(_targetSkills);
            return found;
        }
        return false;
    }

}
