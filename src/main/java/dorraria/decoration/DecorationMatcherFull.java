/*
 * Decides whether an armor set's remaining skill shortfall can be covered by decorations in its
 * free slots, using a best-first search over DecorationSlot states. The constructor filters the
 * repository decorations to those that give a searched skill and pass the session's rank or
 * usable-count limits. It also folds decorations with equal target-skill columns into one virtual
 * item per slot size. canHaveEnoughDecoration prunes each state with getNeedSlotCount, a slot
 * estimate built from per-skill weights and, when decorations link searched skills, from relation
 * groups, then expands it by placing each helpful decoration. The weight, relation and step caches
 * belong to one matcher and its session's targets.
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

public class DecorationMatcherFull {

	/**
	 * Candidates grouped by slot size 1, 2, then 3, with each size's virtual grouped items after
	 * its single items; slot-0 decorations sorted in the constructor are not added, since the
	 * grouping loop runs over sizes 1 to 3.
	 */
	public ArrayList<PSItem> _listDeco;
	/**
	 * Filled only when the constructor's useFixed argument is true: each entry sums the skills of
	 * decorations that together take 1, 2 or 3 slots.
	 */
	public ArrayList<PSItem> _listDecoMatome;		//まとめデコ
	public int[] _relationDeco;
	/**
	 * Cleared in the constructor as soon as any kept decoration has a finite usable count other
	 * than Integer.MAX_VALUE.
	 */
	public boolean _quickScan = true;				//デコの鑑定不要
	public PSSession _session;
	public SkillSet _targetSkills; //for quicksearch
	/**
	 * When set, canHaveEnoughDecoration resets the two flags below at its start.
	 */
	public boolean _useAnotherCheck = false;
	public boolean _existAnotherSlot = false;
	public boolean _existAnotherSkill = false;
	public int[] decosScore;
	public boolean _debug = false;
	//デコのあるスキルとないスキルが相関関係にある場合に一緒に使って束縛する
	public DecorationMatcherFull _conflictMatcher = null;
	/**
	 * Per searched-skill column, a group label from getPlusRelation, where 0 means no decoration
	 * ties that skill to another; left null when no link exists.
	 */
	public int[] _existRelation = null;
	public boolean _existConflict = false;
	/**
	 * Selects the search over _listDecoMatome with exact-width placement instead of _listDeco.
	 */
	public boolean useFixed = false;
	DecorationSlot slot;

	public DecorationMatcherFull(PSSession session){
		this(session, false);
	}

	public DecorationMatcherFull(PSSession session, boolean useFixed){
		this.useFixed = false;
		_session = session;
		_targetSkills = _session.searchSkills;
		_listDeco = new ArrayList<PSItem>();
		ArrayList<PSItem> deco0 = new ArrayList<PSItem>();
		ArrayList<PSItem> deco1 = new ArrayList<PSItem>();
		ArrayList<PSItem> deco2 = new ArrayList<PSItem>();
		ArrayList<PSItem> deco3 = new ArrayList<PSItem>();
		for(int i=0;i<Repository.getBaseItems().listDecoration.size();i++){
			PSItem deco = Repository.getBaseItems().listDecoration.get(i);
			if(this.decoIsForSkillKind(deco, _session.searchSkills) == false){
				continue;
			}
			// With usable status on, a count of zero drops the decoration; otherwise a decoration
			// is kept when either its hunter-rank or its town-rank requirement is met.
			if(_session.searchWithUsableStatus && _session.items.searchUsableCount != null){
				int uc = _session.items.searchUsableCount.get(deco);
				if(uc == 0) continue;
				if(uc != Integer.MAX_VALUE){
					_quickScan = false;
				}
			}else{
				if(deco.existHunterRank<=_session.searchHunterRank || deco.existTownRank<=_session.searchTownRank){
					;
				}else{
					continue;
				}
			}
			// Slot counts outside 0 to 3 are dropped here.
			switch(deco.slotCount){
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
		//同じ能力の珠はスロ1〜3ごとに1個にまとめてしまう
		for(int slotCount=1;slotCount<=3;slotCount++){
			ArrayList<PSItem> list = null;
			switch(slotCount){
			case 0: list = deco0; break;
			case 1: list = deco1; break;
			case 2: list = deco2; break;
			case 3: list = deco3; break;
			}
			ArrayList<PSItem> dummyList = new ArrayList<PSItem>();
			for(int i=0;i<list.size();i++){
				PSItem baseItem = list.get(i);
				if(baseItem.isVirtual==false){
					// Decorations are compared by their skills after fixColumnBy(_targetSkills),
					// so grouping follows the target-skill view, not the raw skill lists.
					SkillSet baseSkills = baseItem.skills.fixColumnBy(_targetSkills);
					PSItem dummy = null;
					// Example: slot-1 list A, B, C where A and C compare equal: C joins the
					// virtual group and is removed, then A joins, so the group holds C and A and
					// the list keeps only B.
					for(int j=i+1;j<list.size();j++){
						PSItem otherItem = list.get(j);
						if(otherItem.isVirtual==false){
							SkillSet otherSkills = otherItem.skills.fixColumnBy(_targetSkills);
							if(baseSkills.equals(otherSkills)){
								if(dummy == null){
									dummy = new PSItem(PSItemType.TYPE_CHARM, "珠 [" + baseSkills.canonicalString() + "]");
									dummy.slotCount = slotCount;
									dummy.skills = baseSkills;
									dummy.isVirtual = true;
									dummyList.add(dummy);
								}
								if(dummy.sameGroup==null) dummy.sameGroup = new ArrayList<PSItem>();
								dummy.sameGroup.add(otherItem);
								// Decrementing j after the removal keeps the next item, which has
								// shifted into index j, from being skipped.
								list.remove(j);
								j--;
							}
						}
					}
					if(dummy!=null){
						if(dummy.sameGroup==null) dummy.sameGroup = new ArrayList<PSItem>();
						dummy.sameGroup.add(baseItem);
						// i is stepped back for the same reason, so the item that moved into index
						// i is still used as a base.
						list.remove(i);
						i--;
					}
				}
			}
			// Virtual items go in only after the scan, so they are never compared against the
			// originals they replace.
			list.addAll(dummyList);
			_listDeco.addAll(list);
		}

		//同じ能力関係の珠はある？
		_existRelation = this.getPlusRelation(_session.searchSkills);
		if(_existRelation != null){
			for(int i=0;i<_existRelation.length;i++){
				if(_existRelation[i]!=0) _existConflict = true;
			}
		}
		// The nested matcher searches only the targets that have a positive range and a positive
		// point, and canHaveEnoughDecoration requires it to pass before running its own search.
		if(_existConflict){
			SkillSet skill1 = _session.searchSkills;
			SkillSet skill2 = new SkillSet();
			for(int k=0;k<skill1.size();k++){
				if(skill1.positive(k)){
					if(skill1.point(k)>0){
						skill2.set(skill1.kind(k), skill1.point(k), skill1.positive(k));
					}
				}
			}
			PSSession search2 = _session.makeCopy();
			search2.searchSkills.set_all(skill2);
			// Built through the one-argument constructor, so the nested matcher never builds
			// merged decorations.
			_conflictMatcher = new DecorationMatcherFull(search2);
		}else{
			_existRelation = null;
		}

		if(useFixed){
			// The TreeSet keeps one entry for combinations its comparator ranks equal, which
			// collapses different orders of the same decorations.
			TreeSet<PSItem> matome = new TreeSet<PSItem>(new DecorationMatcherFixed.DecosComparator());
			createMatomeDeco(matome, 1, Repository.getBaseItems().listDecoration);
			createMatomeDeco(matome, 2, Repository.getBaseItems().listDecoration);
			createMatomeDeco(matome, 3, Repository.getBaseItems().listDecoration);
			ArrayList<PSItem> matomeDeco = new ArrayList<PSItem>(matome);
			//already contained subset?
			this._listDecoMatome = new ArrayList<PSItem>();
			Iterator<PSItem> it = matomeDeco.iterator();
			// Removes from the matomeDeco copy each combination that another combination with the
			// same slot count isOver, and renames every visited item to its skill text.
			while(it.hasNext()){
				PSItem item = it.next();
				item.name = item.skills.toString();
				for(int i=0;i<matomeDeco.size();i++){
					PSItem item2 = matomeDeco.get(i);
					if(item != item2 && item.slotCount == item2.slotCount){
						if(item2.skills.isOver(item.skills)){
							it.remove();
							break;
						}
					}
				}
			}
			// Receives the TreeSet's contents in comparator order.
			_listDecoMatome.addAll(matome);
		}
	}
	/**
	 * Starts catDeco from an empty target-aligned skill set whose slotCount is the total width
	 * being filled.
	 */
	public void createMatomeDeco(TreeSet<PSItem> matomeDeco, int slotCount, ArrayList<PSItem> listDeco){
		PSItem dummy1 = new PSItem(PSItemType.TYPE_DECORATION, "dummy1");
		dummy1.skills = new SkillSet();
		dummy1.skills = dummy1.skills.fixColumnBy(_targetSkills);
		dummy1.slotCount = slotCount;
		catDeco(matomeDeco, slotCount, dummy1, listDeco);
	}
	/**
	 * Recursively picks any decoration that fits the remaining budget, adds its skills, and
	 * recurses with the budget reduced. Only combinations that use the whole budget are added; a
	 * branch where nothing fits adds nothing. Example: budget 2 with slot-1 X and slot-2 Y yields
	 * X+X and Y.
	 */
	public void catDeco(TreeSet<PSItem> matomeDeco, int maxSlotCount, PSItem dummy, List<PSItem> listDeco){
		//掛け算連結駆動
		if(maxSlotCount<=0) {
			matomeDeco.add(dummy);
			return;
		}
		for(int i=0;i<listDeco.size();i++){
			PSItem deco = listDeco.get(i);
			if(decoIsForSkillKind(deco, _targetSkills) == false){
				continue;
			}
			// A decoration wider than the remaining budget cannot be part of this combination.
			if(maxSlotCount < deco.slotCount){
				continue;
			}

			SkillSet skills = new SkillSet();
			skills = skills.fixColumnBy(_targetSkills);
			skills.add_only(dummy.skills);
			skills.add_only(deco.skills);
			skills = skills.fixColumnBy(_targetSkills);
			PSItem next = new PSItem(PSItemType.TYPE_DECORATION, skills.toString());
			// Keeps the starting total width, not the width of the decoration just added.
			next.slotCount = dummy.slotCount;
			next.skills = skills;

			catDeco(matomeDeco, maxSlotCount-deco.slotCount, next, listDeco);
		}
		return;
	}
	/**
	 * 1.スロット数昇順
	 * 2.同じスロット数ならスキルで比較
	 *
	 */
	public static class DecosComparator implements Comparator<PSItem>{
		/**
		 * Slot count decides first; at equal slot counts SkillSet.compareTo decides, so a TreeSet
		 * using this comparator keeps one item per slot count and skill set.
		 */
		public int compare(PSItem first, PSItem second){
			if(first.slotCount < second.slotCount){
				return -1;
			}
			if(first.slotCount > second.slotCount){
				return 1;
			}
			int cmp = first.skills.compareTo(second.skills);
			return cmp;
		}
	}

	/**
	 * Per skill kind, the weights for widths 0 to 3 computed by getDecorationWeight.
	 */
	HashMap<SkillKind, Double[]> weight = new HashMap<>();
	/**
	 * Returns the fewest slots per skill point among _listDeco items that give the skill in the
	 * needed direction and fit in slotMax slots, or 10.0 if none does. Example: slot-1 +2 gives
	 * 0.5 and slot-2 +5 gives 0.4, so width 1 yields 0.5 and width 2 yields 0.4. slotMax must be 0
	 * to 3.
	 */
	public double getDecorationWeight(SkillKind kind, boolean range, int slotMax){
		Double[] weights = weight.get(kind);
		if(weights==null){
			weights = new Double[5];
			for(int width = 0; width <= 3; width++){
				//該当する珠がない場合の重み
				double savedWeight = 10.0d;
				for(int i=0;i<_listDeco.size();i++){
					SkillSet skills = _listDeco.get(i).skills;
					int kindIndex = skills.indexOfKind(kind);
					if(kindIndex>=0 && _listDeco.get(i).slotCount <= width){
						int point = skills.point(kindIndex);
						if(range==false){
							// For a negative range the sign is flipped, so decorations that lower
							// the skill count as positive points.
							point = -point;
						}
						if(point>=1){
							double weight = point;
							weight = _listDeco.get(i).slotCount/weight;
							if(weight < savedWeight){
								savedWeight = weight;
							}
						}
					}
				}
				weights[width] = savedWeight;
			}
			weight.put(kind, weights);
		}
		return weights[slotMax];
	}

	/**
	 * Records which skills of a shortfall are still unmet, and hashes that pattern as a binary
	 * number. Example: three skills, unmet at the first and third, give key true, false, true and
	 * hashCode 5.
	 */
	public static class RelationKey{
		boolean[] key;
		int hashCode;

		public void set(SkillSet diffSkills){
			if(key==null || key.length != diffSkills.size()){
				key = new boolean[diffSkills.size()];
			}
			hashCode = 0;
			for(int i=0;i<diffSkills.size();i++){
				hashCode = hashCode<<1;
				key[i] = false;
				boolean range1 = diffSkills.positive(i);
				int point1 = diffSkills.point(i);
				// A skill counts as unmet only when its remaining point is on the side its range
				// asks for.
				if(range1 && point1 <= 0) continue;
				if(range1==false && point1 >= 0) continue;
				key[i] = true;
				hashCode += 1;
			}
		}
		public RelationKey makeCopy(){
			RelationKey another = new RelationKey();
			another.key = new boolean[key.length];
			another.hashCode = hashCode;
			for(int i=0;i<key.length;i++){
				another.key[i] = key[i];
			}
			return another;
		}
		@Override
		public int hashCode(){
			return this.hashCode;
		}
		@Override
		public boolean equals(Object other){
			RelationKey target = (RelationKey)other;
			if(this.hashCode != target.hashCode) return false;
			if(this.key.length != target.key.length) return false;
			for(int i=0;i<key.length;i++){
				if(key[i] != target.key[i]) return false;
			}
			return true;
		}
	}

	/**
	 * Keying by the unmet pattern is enough, because getPlusRelation reads only which skills are
	 * unmet and the signs of decoration points.
	 */
	HashMap<RelationKey, int[]> relationCache = new HashMap<>();
	RelationKey pooledKey = new RelationKey();

	//キャッシュ付き getPlusRelation
	public int[] getPlusRelationCached(SkillSet diffSkills){
		// pooledKey is reused on every call, so it must be copied before it becomes a map key. Storing
		// pooledKey itself would let the next set() change a key already in the map.
		pooledKey.set(diffSkills);
		int[] relation = null;
		if(relationCache.containsKey(pooledKey)){
			relation = relationCache.get(pooledKey);
		}else{
			relation = this.getPlusRelation(diffSkills);
			relationCache.put(pooledKey.makeCopy(), relation);
		}
		return relation;
	}

	/**
	 * Gives each unmet skill a group label: two unmet skills that one decoration helps together
	 * share a label, and existing groups merge when a decoration bridges them. Example: X links A
	 * and B as 1, Y links C and D as 2, then Z linking B and C relabels the 2s to 1. Returns null
	 * when no pair is found.
	 */
	public int[] getPlusRelation(SkillSet diffSkills){
		int[] relation = new int[diffSkills.size()];
		boolean found = false;
		// Labels start at 1 because 0 means unlinked. Each new label takes two unlinked skills, so
		// every label stays below diffSkills.size(), and getNeedSlotCount relies on this to index
		// by label.
		int counter = 1;
		for(int i=0;i<relation.length;i++){
			relation[i] = 0;
		}


		for(int i=0;i<diffSkills.size();i++){
			SkillKind kind1 = diffSkills.kind(i);
			boolean range1 = diffSkills.positive(i);
			int point1 = diffSkills.point(i);
			if(range1 && point1 <= 0) continue;
			if(range1==false && point1 >= 0) continue;
			for(int k=0;k<this._listDeco.size();k++){
				PSItem deco = _listDeco.get(k);
				int kindIndex = deco.skills.indexOfKind(kind1);
				if(kindIndex >= 0){
					// The decoration must move skill i toward its target; one pointing the other
					// way gives no link.
					int decoPoint = deco.skills.point(kindIndex);
					if(range1 && decoPoint <= 0) continue;
					if(range1==false && decoPoint >= 0) continue;
					// The partner is every other unmet skill that the decoration also has, in
					// whichever column of its skill set it stands (a merged decoration has the
					// searched columns).
					for(int j=0;j<diffSkills.size();j++){
						if(i==j) continue;
						SkillKind kind2 = diffSkills.kind(j);
						int anotherDecoPoint = deco.skills.pointOfKind(kind2);

						boolean range2 = diffSkills.positive(j);
						int point2 = diffSkills.point(j);
						if(range2 && point2 <= 0) continue;
						if(range2==false && point2 >= 0) continue;

						if(range2 && anotherDecoPoint <= 0) continue;
						if(range2==false && anotherDecoPoint >= 0) continue;

						found = true;
						// Skill i already has a group: j joins it, or j's entire group is
						// relabelled to i's.
						if(relation[i]>=1){
							if(relation[i] == relation[j]) continue;
							if(relation[j]>=1){
								int org = relation[j];
								for(int m=0;m<relation.length;m++){
									if(relation[m]==org){
										relation[m] = relation[i];
									}
								}
							}else{
								relation[j] = relation[i];
							}
						}else{
							if(relation[j]>=1){
								if(relation[i] == relation[j]) continue;
								if(relation[i]>=1){
									int org = relation[i];
									for(int m=0;m<relation.length;m++){
										if(relation[m]==org){
											relation[m] = relation[j];
										}
									}
								}else{
									// Skill i has no label yet, so it adopts j's existing label.
									relation[i] = relation[j];
								}
							}else{
								// Neither skill has a group, so both take a fresh label.
								relation[i] = counter;
								relation[j] = counter;
								counter++;
							}
						}
					}
				}
			}
		}
		if(found){
			return relation;
		}
		return null;
	}


	/**
	 * getNeedSlotCount キャッシュ
	 */
	int[] stepCache = null;

	/**
	 * Estimates how many slots the remaining shortfall needs, and the search drops a state when
	 * this exceeds its free slots. The width for weights is the larger of the widest free slot and
	 * the body slot.
	 */
	public int getNeedSlotCount(DecorationSlot slot){
		int width = slot.getSlotMaxCount();
		int width2 = slot.getBodyAvailable();
		if(width2>width) width = width2;

		if(this.stepCache==null || stepCache.length!=slot.diffSkills.size()){
			this.stepCache = new int[slot.diffSkills.size()];
		}
		int[] stepCount = this.stepCache;
		for(int i=0;i<stepCount.length;i++){
			stepCount[i] = 0;
		}
		//スキルごとに必要なスロット数を見積もる
		int needSlotCount = 0;
		for(int i=0;i<slot.diffSkills.size();i++){
			SkillKind kind1 = slot.diffSkills.kind(i);
			boolean range1 = slot.diffSkills.positive(i);
			int point1 = slot.diffSkills.point(i);
			if(range1==false) point1 = -point1;
			if(point1 >= 1){
				double weight = this.getDecorationWeight(kind1, range1, width);
				// Subtracting 0.1 lets a product up to 0.1 above a whole number count as that
				// number, e.g. 2.05 gives 2 while 1.2 gives 2.
				stepCount[i] = (int)Math.ceil(weight * point1 - 0.1);
			}
		}

		needSlotCount = 0;
		for(int i=0;i<slot.diffSkills.size();i++){
			needSlotCount += stepCount[i];
		}
		// Nothing is unmet, so the state is already a solution.
		if(needSlotCount==0) return 0;
		// Within each relation group, positive-range and negative-range steps are summed
		// separately and the larger sum is taken; unlinked skills, label 0, are simply summed.
		// Example: group steps 3 and 2 up and 4 down count 5.
		if(_existRelation != null){
			int[] relation = this.getPlusRelationCached(slot.diffSkills);
			if(relation != null){
				int[] sumPositive = new int[slot.diffSkills.size()];
				int[] sumNegative = new int[slot.diffSkills.size()];
				for(int k=0;k<relation.length;k++){
					int pos = relation[k];
					if(pos !=0 && slot.diffSkills.positive(k)==false){
						sumNegative[pos] += stepCount[k];
					}else{
						sumPositive[pos] += stepCount[k];
					}
				}

				needSlotCount = 0;
				for(int i=0;i<sumPositive.length;i++){
					if(i==0){
						needSlotCount += sumPositive[i] + sumNegative[i];
					}else{
						if(sumPositive[i]>sumNegative[i]){
							needSlotCount += sumPositive[i];
						}else{
							needSlotCount += sumNegative[i];
						}
					}
				}
				return needSlotCount;
			}else{
				return needSlotCount;
			}
		}else{
			return needSlotCount;
		}
	}

	/**
	 * Reused buffer for the shortfall computed on each canHaveEnoughDecoration call.
	 */
	SkillSet diffSkillCache = new SkillSet();
	static int maxQueue = 0;
	/**
	 * Orders states by free-slot counts, then remaining diff points, then, in full scan,
	 * decoration counts. States that compare equal are one TreeSet entry, so without full scan
	 * states that differ only in which decorations were placed collapse.
	 */
	class QueueComparator implements Comparator{
		boolean _fullScan = false;
		public QueueComparator(boolean fullScan){
			_fullScan = fullScan;
		}
		@Override
		public int compare(Object o1, Object o2){
			DecorationSlot slot1 = (DecorationSlot)o1;
			DecorationSlot slot2 = (DecorationSlot)o2;
			for(int i=0;i<slot1.slotAvail.length;i++){
				int diff = slot1.slotAvail[i] - slot2.slotAvail[i];
				if(diff < 0) return -1;
				if(diff > 0) return 1;
			}
			for(int i=0;i<slot1.diffSkills.size;i++){
				int diff = slot1.diffSkills.listPoint[i] - slot2.diffSkills.listPoint[i];
				if(diff < 0) return -1;
				if(diff > 0) return 1;
			}
			if(_fullScan){
				for(int i=0;i<slot1.listDeco.size();i++){
					int diff = slot1.mapDecoration.count(i) - slot2.mapDecoration.count(i);
					if(diff < 0) return -1;
					if(diff > 0) return 1;
					diff = slot1.mapBodyDecoration.count(i) - slot2.mapBodyDecoration.count(i);
					if(diff < 0) return -1;
					if(diff > 0) return 1;
				}
			}
			return 0;
		}
	}

	/**
	 * Runs the nested matcher first, then builds the start state from the set's slots and
	 * shortfall and repeatedly expands the greatest queued state. Returns on the first solution
	 * unless fullScan, in which case every solution is added to result when result is non-null.
	 */
	public boolean canHaveEnoughDecoration(PSArmorSet set, boolean fullScan, List<DecorationSlot> result){
		if(this._useAnotherCheck){
			this._existAnotherSlot = false;
			this._existAnotherSkill = false;
		}

		if(this._conflictMatcher != null){
			if(this._conflictMatcher.canHaveEnoughDecoration(set, fullScan, null) == false){
				return false;
			}
		}

		TreeSet<DecorationSlot> queue = new TreeSet<DecorationSlot>(new QueueComparator(fullScan));
		HashSet<DecorationSlot> already = new HashSet<DecorationSlot>();

		boolean found = false;
		// setSkills is read right after this call, so it must come first.
		set.calculateUseList(this._targetSkills);
		SkillSet masked = set.setSkills;
		SkillSet diffSkill = diffSkillCache;
		diffSkill.set_all(_session.searchSkills);
		diffSkill.minus_fixed(masked);
		DecorationSlot slot;

		if(useFixed){
			slot = new DecorationSlot(this._listDecoMatome);
		}else{
			slot = new DecorationSlot(this._listDeco);
		}

		int slotCount = set.weaponSlotCount;
		// A negative weapon slot count is treated as no weapon slots, and then only a zero
		// shortfall succeeds.
		if(slotCount < 0) slotCount = 0;

		slot.construct(diffSkill, set, slotCount);
		int needSlotCount = this.getNeedSlotCount(slot);
		if(set.weaponSlotCount<0){
			if(needSlotCount == 0){
				if(result != null) result.add(slot);
				return true;
			}
			return false;
		}
		// Cheap rejection before any search: even the estimate does not fit in the free slots.
		if(needSlotCount > slot.totalAvailCount()) return false;
		if(_debug){
			System.out.println("enter       " + set);
			System.out.println("searchSkill " + _session.searchSkills);
			System.out.println("setSkill    " + set.setSkills);
			System.out.println("diffSkill   " + slot.diffSkills);
			System.out.println("test        " + needSlotCount + " <= " + slot.totalAvailCount());
		}

		queue.add(slot);

		while(queue.isEmpty() == false){
			// pollLast takes the greatest state under QueueComparator, which is the one with the
			// most free slots in comparator order.
			slot = queue.pollLast();
			if(useFixed==false){
				// Visited states are tracked only in the non-fixed search.
				if(already.contains(slot)) {
					continue;
				}
				already.add(slot);
			}
			needSlotCount = this.getNeedSlotCount(slot);
			boolean hit = (needSlotCount <= 0);

			// Usable counts are checked only at solutions; a solution over a limit is skipped and
			// the search goes on.
			if(hit && _session.searchWithUsableStatus && _session.items != null){
				if(!this.checkUsableCount(slot)){
					continue;
				}
			}

			if(needSlotCount > slot.totalAvailCount()) continue;
			if(hit){
				found = true;
				if(result != null) result.add(slot);
				if(fullScan==false) return found;
				continue;
			}
			if(_debug){
				System.out.println("diffSkill   " + slot.diffSkills);
				System.out.println("test        " + needSlotCount + " <= " + slot.totalAvailCount());
			}
			int bodyWidth = slot.getBodyAvailable();
			int maxWidth = slot.getSlotMaxCount();
			// Merged decorations must exactly fill the body slot or the widest slot, while single
			// decorations may go into any slot at least as wide.
			if(useFixed){
				for(int i=0;i<this._listDecoMatome.size();i++){
					PSItem deco = this._listDecoMatome.get(i);
					if(decoIsForDiffSkillFixed(deco, slot.diffSkills, _quickScan && result != null)){
						if(bodyWidth == deco.slotCount){
							DecorationSlot next = slot.applyToBody(deco);
							if(next!=null)queue.add(next);
						}
						if(maxWidth == deco.slotCount){
							DecorationSlot next = slot.applyAutoFixed(deco);
							if(next!=null)queue.add(next);
						}
					}
				}
			}else{
				for(int i=0;i<this._listDeco.size();i++){
					PSItem deco = this._listDeco.get(i);
					if(decoIsForDiffSkill(deco, slot.diffSkills, _quickScan && result != null)){
						if(bodyWidth >= deco.slotCount){
							DecorationSlot next = slot.applyToBody(deco);
							if(next!=null)queue.add(next);
						}
						if(maxWidth >= deco.slotCount){
							DecorationSlot next = slot.applyAuto(deco);
							if(next!=null)queue.add(next);
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * usableCountの制限をOverしていないかチェック
	 * @param set
	 * @return 制限内ならtrue
	 */
	public boolean checkUsableCount(DecorationSlot set){
		// Merges body and other placed decorations into one count and compares each against its
		// usable limit; a null limit or Integer.MAX_VALUE means no limit.
		if(_session.items.searchUsableCount==null){
			return true;
		}
		//マージ
		DecorationCount map = new DecorationCount(this._listDeco);
		for(int i=0;i<set.mapDecoration.size();i++){
			map.add(set.mapDecoration.deco(i), set.mapDecoration.count(i));
		}
		for(int i=0;i<set.mapBodyDecoration.size();i++){
			map.add(set.mapBodyDecoration.deco(i), set.mapBodyDecoration.count(i));
		}
		for(int i=0;i<map.size();i++){
			PSItem item = map.deco(i);
			int count = map.count(i);
			Integer limit = this._session.items.getUsableCount(item);
			if(limit!=null){
				if(limit.intValue() == Integer.MAX_VALUE){
					continue;
				}
				if(count>limit.intValue()){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * True when the item has a kind of an unmet skill and either that skill's relation label is
	 * non-zero, in which case any sign is accepted, or the item moves it toward the target.
	 */
	public boolean decoIsForDiffSkill(PSItem item, SkillSet skills, boolean quickScan){
		for(int i=0;i<skills.size();i++){
			SkillKind kind = skills.kind(i);
			boolean range = skills.positive(i);
			int point1 = skills.point(i);

			if(range && point1 >= 1 || range==false & point1 <= -1){
			}else{
				continue;
			}
			int kindIndex = item.skills.indexOfKind(kind);
			if(kindIndex>=0){
				if(this._existRelation != null && this._existRelation[i]!=0){
					//exist relation
					return true;
				}
				int point2 = item.skills.point(kindIndex);
				if(range){
					if(point2>=1){
						return true;
					}
				}else{
					if(point2<=-1){
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Rejects an item only when it adds, in the range direction, to a skill whose remaining diff
	 * has the opposite sign to that range; every other item passes, including one that helps
	 * nothing.
	 */
	public boolean decoIsForDiffSkillFixed(PSItem item, SkillSet diffSkill, boolean quickScan){
		for(int i=0;i<diffSkill.size();i++){
			SkillKind kind = diffSkill.kind(i);
			boolean range1 = diffSkill.positive(i);
			int point1 = diffSkill.point(i);

			if(range1){
				if(point1 >= 0) continue;
			}else{
				if(point1 <= 0) continue;
			}
	        for(int x=0;x<item.skills.size;x++){
	            SkillKind kind2 = item.skills.kind(x);
	            int point2 = item.skills.point(x);
	            if(kind == kind2){
	            	if(range1){
	            		if(point2 > 0) return false;
	            	}else{
	            		if(point2 < 0) return false;
	            	}
	            }
	        }
		}
		return true;
	}
	/**
	 * True when the item moves any target skill in its range direction, however small the amount.
	 */
	public boolean decoIsForSkillKind(PSItem item, SkillSet skills){
		for(int i=0;i<skills.size();i++){
			SkillKind kind = skills.kind(i);
			boolean range = skills.positive(i);
			int kindIndex = item.skills.indexOfKind(kind);
			if(kindIndex>=0){
				int point2 = item.skills.point(kindIndex);
				if(range){
					if(point2>=1){
						return true;
					}
				}else{
					if(point2<=-1){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True if any result state still has a free slot; false for an empty list.
	 */
	public static boolean existMoreSlot(List<DecorationSlot> prevResult){
		for(DecorationSlot slot : prevResult){
			int available = slot.totalAvailCount();
			if(available >= 1) return true;
		}
		return false;
	}
	/**
	 * 武器スロットが1以上のとき、実際に使われる武器スロット数を返す
	 */
	public int fixRealWeaponSlot(PSArmorSet set, List<DecorationSlot> prevResult){
		// Otherwise returns weapon slots minus the most weapon slots any result left free.
		// Example: 3 weapon slots, results leaving 1 and 2 free, give 1; an empty list gives the
		// full count.
		if(set.weaponSlotCount<=0) return set.weaponSlotCount;
		int maxAvailable = 0;
		for(DecorationSlot slot : prevResult){
			int available = slot.getWeaponSlotAvailable();
			if(available >= maxAvailable){
				maxAvailable = available;
			}
		}
		return set.weaponSlotCount - maxAvailable;
	}
	/**
	 * 護石を外すか別の護石に替えても条件を満たせるかチェック
	 * @param set
	 * @param noneItem
	 */
	public boolean isCharmHaveReplacement(PSArmorSet set, PSWrap noneItem){
		// Swaps the set's charm slot temporarily, trying noneItem and then each child with a
		// different item. Every path past the null check restores the original charm and
		// recalculates before returning.
		PSWrap charm = set.listItems.get(PSItemType.TYPE_CHARM);
		boolean found = false;
		if(charm == null) return false;
		if(charm != noneItem){
			set.listItems.set(PSItemType.TYPE_CHARM, noneItem);
			set.calculateUseList(this._targetSkills);
			if(this.canHaveEnoughDecoration(set, false, null)){
				found = true;
			}
		}
		if(!found){
			for(PSWrap replace : charm.childArmors){
				if(replace.item == charm.item) continue;
				set.listItems.set(PSItemType.TYPE_CHARM, replace);
				set.calculateUseList(this._targetSkills);
				if(this.canHaveEnoughDecoration(set, false, null)){
					found = true;
					break;
				}
			}
		}
		set.listItems.set(PSItemType.TYPE_CHARM, charm);
		set.calculateUseList(this._targetSkills);
		return found;
	}


}
