/*
 * Runs the armor-set search and its follow-up checks. pageActionScan reduces each equipment list
 * with prepareScan, groups and nests the armors with buildSearchTree, and walks every combination
 * of the top-level armors through a matrix builder. Each combination goes through a decoration
 * feasibility check, then weaker variants of it are queued, and finally it is expanded into
 * concrete sets. pagePrepareCheck reads the lists that the scan left in listForScanAll and
 * listResultSearch to build the per-type check lists. clearViewCount resets the view counters,
 * including the virtual charms recorded in viewCountTouch. findPlusOne runs the +1 finder over
 * listResultChecked on a worker thread.
 */
package dorraria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.ButtonGroup;

import dorraria.csv.PSBaseItems;
import dorraria.csv.PSSearchItems;
import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.decoration.DecorationMatcherFull;
import dorraria.decoration.DecorationSlot;
import dorraria.decoration.PlusOneFinder;
import dorraria.gui.PSFrame;
import dorraria.gui.progress.IProgress;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillSet;

public class Engine {
	public static final String VERSION = "DorraRia V3";
	
	/**
	 * When true, pageActionScan prints candidate counts to the console and passes the flag on to
	 * the decoration matcher.
	 */
	public boolean debug = false;
	public PSSession session;
	/**
	 * Used by prepareScan to keep only candidate-checked items, and handed to the session and to
	 * each PlusOneFinder.
	 */
	private PSSearchItems items;
	/**
	 * Replaced at the start of each scan and then filled by buildSearchTree with every wrap,
	 * grouped or not; pagePrepareCheck filters it by viewFound.
	 */
	private PSItemList listForScanAll = new PSItemList();
	public PSItemList listForCheck = new PSItemList();
	/**
	 * pageActionScan appends its hits here; nothing in this class clears it.
	 */
	public ArrayList<PSArmorSet> listResultSearch = new ArrayList<PSArmorSet>();
	/**
	 * Copy of listResultSearch made by pagePrepareCheck; findPlusOne iterates it.
	 */
	public ArrayList<PSArmorSet> listResultChecked = new ArrayList<PSArmorSet>();
	/**
	 * Created by the scan in fast +1 mode or by findPlusOne. After a skill-only scan it is set to
	 * null so that findPlusOne builds a fresh one.
	 */
	public PlusOneFinder plusOneFinder = null;
	
	/**
	 * Makes the scan run the full decoration check, with slot results, before any other branch is
	 * tried.
	 */
	public boolean useAnotherCheck = false;
	
	public Engine(PSSession session, PSSearchItems items) {
		this.session = session;
		this.items = items;
	}
	
	/**
	 * 検索対象のスキルを含む防具はそのまま、含まない防具はスロット数ごとの仮想防具にまとめる.
	 * @param itemType
	 * @param source
	 * @return
	 */
	public ArrayList<PSWrap> prepareScan(int itemType, ArrayList<PSItem> source) {
		// The extra capacity of 5 leaves room for the five virtual wraps (slots 0 to 3 and the
		// copy group) appended below.
		ArrayList<PSWrap> dest = new ArrayList<PSWrap>(source.size() + 5);
		
		// 0-3 holes list
		// -1 carbon copie
		ArrayList<PSWrap> listSlot0 = new ArrayList<PSWrap>();
		ArrayList<PSWrap> listSlot1 = new ArrayList<PSWrap>();
		ArrayList<PSWrap> listSlot2 = new ArrayList<PSWrap>();
		ArrayList<PSWrap> listSlot3 = new ArrayList<PSWrap>();
		ArrayList<PSWrap> listCopie = new ArrayList<PSWrap>();
		
		// Items that do not exist for this hunter are dropped. With searchWithUsableStatus set,
		// items not marked as candidates are dropped as well.
		for (PSItem item : source) {
			PSWrap wrap = new PSWrap(item);
			if (session.isExistForThisHunter(item)) {
				// Check Only
				if (session.searchWithUsableStatus && (!items.isCandidateChecked(item)))
					continue;
				
				// A decoration is kept only if it carries a searched skill; decorations never get
				// virtual wraps.
				if (itemType == PSItemType.TYPE_DECORATION) {
					if (session.isExistForSkill(item)) {
						dest.add(wrap);
					}
				} else {
					//B.すり抜け検出用複写カード考慮
					if (item.isCopieSkill) {
						listCopie.add(wrap);
					//1.検索対象に登場するスキルを含む防具から選別
					} else if (session.isExistForSkill(item) || session.isExistForNegativeSkill(item)){
						//2.対象のリストに格納
						dest.add(wrap);
					} else if(item.slotCount == 0) {
						listSlot0.add(wrap);
					} else if(item.slotCount == 1) {
						listSlot1.add(wrap);
					} else if(item.slotCount == 2) {
						listSlot2.add(wrap);
					} else if(item.slotCount == 3) {
						listSlot3.add(wrap);
					}
				}
			}
		}
		
		// The 0-slot virtual wrap is added even when its list is empty, so each armor column keeps
		// an option with no armor. The others are added only when they have members. Example: if
		// every head carries a searched skill, the result is those heads plus the empty 0-slot
		// wrap.
		if (itemType != PSItemType.TYPE_DECORATION) {

			//C.スロット数ごと・複写カードの仮想防具を追加
			PSWrap item = PSWrap.getVirtualWrap(itemType, 0);
			item.virtualList = listSlot0;
			dest.add(item);
			
			item = PSWrap.getVirtualWrap(itemType, 1);
			item.virtualList = listSlot1;
			if (!item.virtualList.isEmpty()) dest.add(item);
			
			item = PSWrap.getVirtualWrap(itemType, 2);
			item.virtualList = listSlot2;
			if (!item.virtualList.isEmpty()) dest.add(item);
			
			item = PSWrap.getVirtualWrap(itemType, 3);
			item.virtualList = listSlot3;
			if (!item.virtualList.isEmpty()) dest.add(item);
			
			item = PSWrap.getVirtualWrap(itemType, -1);
			item.virtualList = listCopie;		
			if (!item.virtualList.isEmpty()) dest.add(item);
		}
		
		return dest;
	}

	/**
	 * Moves every top wrap that is dominated by another top wrap (per isTargetWeakChildren against
	 * session.searchSkills) into the dominating wrap's childArmors. It returns how many dominance
	 * pairs it found.
	 */
	public int listToChild(int itemType, SkillSet searchSkills, ArrayList<PSWrap> listTops) {
		int proceed = 0;
		for (int i = 0; i < listTops.size(); i++) {
			PSWrap wrapI = listTops.get(i);
			TreeSet<PSWrap> child = new TreeSet<PSWrap>();
			// Only wraps that have no children yet are scanned. After the restart, wraps that
			// already own children are passed over, so the loop ends.
			if (wrapI.childArmors.size() <= 0) {
				 for (int j = 0; j < listTops.size(); j ++) {
					if (i != j) {
						PSWrap wrapJ = listTops.get(j);
						if (isTargetWeakChildren(wrapI, session.searchSkills, wrapJ)) {
							proceed++;
							child.add(wrapJ);
						}
					}
				}
				if (child.size() > 0) {
					wrapI.childArmors = new ArrayList<PSWrap> (child);
					System.out.println("" + listTops.size() + " - " + child.size());
					// Removing children shifts the indices, so i is reset to -1 and the outer loop
					// restarts from 0 on the shrunken list.
					listTops.removeAll(child);
					System.out.println(" = " + listTops.size());
					i = -1;
				}
			}
		}
		return proceed;
	}
	
	public void buildSearchTree(int itemType, ArrayList<PSWrap> source, ArrayList<PSWrap> listTops, List<PSWrap> listAll) {
		listAll.clear();
		listTops.clear();

		for (PSWrap wrap : source) {

			// In matome mode, and for real wraps (virtualList null) and charms, the wrap is used
			// as is. Otherwise a virtual slot group is broken back into its individual members.
			if (session.searchMatome || (wrap.virtualList == null) || (wrap.item.itemType == PSItemType.TYPE_CHARM)) {
				// The masked skills keep only the searched columns; every comparison that follows
				// uses them.
				wrap.maskedSkills = wrap.item.skills.fixColumnBy(session.searchSkills);
				wrap.childArmors = new ArrayList<>();
				wrap.sameArmors = new ArrayList<>();
				listAll.add(wrap);
				
			} else {
				for (PSWrap e : wrap.virtualList) {
					// Add masked skill.
					e.maskedSkills = e.item.skills.fixColumnBy(session.searchSkills);
					e.childArmors = new ArrayList<>();
					e.sameArmors = new ArrayList<>();
					listAll.add(e);
				}
			}
			
		}
		
		// listAll keeps every wrap, while listTops starts as a copy and shrinks as wraps are
		// grouped or nested.
		listTops.addAll(listAll);

		// - 同一スキル・同一スロットの防具をまとめる -
		for (int i = 0; i < listTops.size(); i++) {
			PSWrap wrapI = listTops.get(i);
			ArrayList<PSWrap> listRemove = new ArrayList<PSWrap>();
			for (int j = i + 1; j < listTops.size(); j ++) {
				PSWrap wrapJ = listTops.get(j);
				if (isTargetSameSkillsAndSlot(wrapI, wrapJ)) {
					listRemove.add(wrapJ);
				}
			}
			if (listRemove.size() > 0) {
				wrapI.sameArmors.addAll(listRemove);
				listTops.removeAll(listRemove);
				i = -1;
			}
		}
		
		// - weak children tree -
		LinkedList<ArrayList<PSWrap>> queue = new LinkedList<ArrayList<PSWrap>>();
		queue.add(listTops);
		while(!queue.isEmpty()) {
			ArrayList<PSWrap> tops = queue.removeFirst();
			int proceed = listToChild(itemType, session.searchSkills, tops);
			// 子にできなければ終了
			if (proceed > 0) {
				for (int i = 0; i < tops.size(); i++) {
					// A single child has nothing to dominate, so only lists of two or more are
					// queued.
					if (tops.get(i).childArmors.size() >= 2) {
						queue.add(tops.get(i).childArmors);
					}
				}
			}
		}
	}
	
	/**
	 * Returns an empty list unless searchCharmCSVLevel is at least 1. Otherwise it reads the extra
	 * charms for the searched skills from the charm database and masks each one the same way
	 * buildSearchTree does.
	 */
	public List<PSWrap> loadExtraCharms() {
		ArrayList<PSWrap> dictionary = new ArrayList<>();
		if (session.searchCharmCSVLevel >= 1) {
			List<PSItem> extraItem = Repository.getCharmDB().readExtraCharm(session.searchSkills);
			for (PSItem item : extraItem) {
				PSWrap wrap = new PSWrap(item);
				wrap.maskedSkills = item.skills.fixColumnBy(session.searchSkills);
				dictionary.add(wrap);
			}
		}
		return dictionary;
	}
	
	/**
	 * Collapses the charms into one virtual wrap per pair of slot count and masked skills. Each
	 * virtual wrap's charmGroup lists its members, and `none` collects every charm. The result is
	 * ordered by slot count 0 to 3, then by the SkillSet ordering inside each map. Example: two
	 * 1-slot charms with the same searched points but different other skills share one virtual
	 * wrap whose charmGroup has 2 entries.
	 */
	public ArrayList<PSWrap> getVirtualCharmList(List<PSWrap> listCharms, PSWrap none) {
		TreeMap<SkillSet, PSWrap> compact0 = new TreeMap<>();
		TreeMap<SkillSet, PSWrap> compact1 = new TreeMap<>();
		TreeMap<SkillSet, PSWrap> compact2 = new TreeMap<>();
		TreeMap<SkillSet, PSWrap> compact3 = new TreeMap<>();
		none.charmGroup = new ArrayList<>();
		none.charmGroupSeek = new ArrayList<>();
		
		for (PSWrap item : listCharms) {
			SkillSet masked = item.item.skills.fixColumnBy(session.searchSkills);
			TreeMap<SkillSet, PSWrap> map = null;
			// Precondition: each charm has 0 to 3 slots, because no default map exists.
			switch(item.item.slotCount) {
			case 0: map = compact0; break;
			case 1: map = compact1; break;
			case 2: map = compact2; break;
			case 3: map = compact3; break;
			}
			PSWrap virtual = map.get(masked);
			if (virtual == null) {
				PSItem v;
				// A charm with no searched points reuses the generic virtual item for its slot
				// count. A charm with searched points gets a new item named "お守り". In both cases
				// the item's skills are set to the masked set.
				if (masked.isZero()) {
					v = PSItem.getVirtualItem(PSItemType.TYPE_CHARM, item.item.slotCount);
				} else {
					v = new PSItem(PSItemType.TYPE_CHARM, "お守り");
				}
				v.isVirtual = true;
				v.slotCount = item.item.slotCount;
				v.skills = masked;
				virtual = new PSWrap(v);
				virtual.maskedSkills = masked;
				map.put(masked, virtual);
				if (virtual.charmGroup == null) {
					virtual.charmGroup = new ArrayList<>();
					virtual.charmGroupSeek = new ArrayList<>();
				}
			}
			none.charmGroup.add(item);
			// charmGroupSeek runs in step with charmGroup: entry k holds the virtual wrap that
			// member k was folded into.
			none.charmGroupSeek.add(virtual);
			virtual.charmGroup.add(item);
			virtual.charmGroupSeek.add(virtual);
		}
		
		ArrayList<PSWrap> ret = new ArrayList<>();
		ret.addAll(compact0.values());
		ret.addAll(compact1.values());
		ret.addAll(compact2.values());
		ret.addAll(compact3.values());
		return ret;
	}
	
	public boolean pageActionScan(PSFrame frame, IProgress progress) {
		// Holds only the top-level wraps left after tree building; these become the matrix
		// columns.
		PSItemList listForScanTop = new PSItemList();
		HashSet<PSArmorSet> prevResult = null;
		
		// Both lists are renewed so that pagePrepareCheck sees only this scan's wraps.
		listForScanAll = new PSItemList();
		listForCheck = new PSItemList();
		
		if (debug) System.out.println("Check " + session.searchSkills);
		PSBaseItems dataItems = Repository.getBaseItems();
		PSItemList listForCandidate = new PSItemList();

		listForCandidate.listEquipHead = prepareScan(PSItemType.TYPE_HEAD, dataItems.listEquipHead);
		listForCandidate.listEquipBody = prepareScan(PSItemType.TYPE_BODY, dataItems.listEquipBody);
		listForCandidate.listEquipArm = prepareScan(PSItemType.TYPE_ARM, dataItems.listEquipArm);
		listForCandidate.listEquipWeist = prepareScan(PSItemType.TYPE_WEIST, dataItems.listEquipWeist);
		listForCandidate.listEquipLeg = prepareScan(PSItemType.TYPE_LEG, dataItems.listEquipLeg);
		// Charms are processed only when the resource has charms. Extra CSV charms are appended
		// after filtering. viewCountTouch is refilled with the virtual charms only in charm-matome
		// mode, so that clearViewCount can reset them.
		if (Repository.getResource().existCharm()) {
			listForCandidate.listCharm = prepareScan(PSItemType.TYPE_CHARM, dataItems.listCharm);
			listForCandidate.listCharm.addAll(loadExtraCharms());
			viewCountTouch.clear();
			if (session.searchCharmMatome) {
				listForCandidate.listCharm = getVirtualCharmList(listForCandidate.listCharm, PSWrap.getVirtualWrap(PSItemType.TYPE_CHARM, -2));
				viewCountTouch.addAll(listForCandidate.listCharm);
			}
		} else {
			listForCandidate.listCharm = new ArrayList<>();
		}
		// Decorations are not tree-built; the same list serves both the top lists and the all
		// lists.
		listForCandidate.listDecoration = prepareScan(PSItemType.TYPE_DECORATION, dataItems.listDecoration);

		if (debug) {
			System.out.println("head = " + listForCandidate.listEquipHead.size());
			System.out.println("body = " + listForCandidate.listEquipBody.size());
			System.out.println("arm = " + listForCandidate.listEquipArm.size());
			System.out.println("weist = " + listForCandidate.listEquipWeist.size());
			System.out.println("leg = " + listForCandidate.listEquipLeg.size());
			System.out.println("charm = " + listForCandidate.listCharm.size());
			System.out.println("decoration = " + listForCandidate.listDecoration.size());
		}

		Collection<PSArmorSet> listArmorSet = null;

		// 防御順では弱いものから捨てるので TreeSet
		listArmorSet = session.searchOrderByDeffence ? new TreeSet<>() : new ArrayList<>();
		
		listForScanTop.listDecoration = listForCandidate.listDecoration;
		listForScanAll.listDecoration = listForCandidate.listDecoration;
		
		session.items = items;
		DecorationMatcherFull matcher = new DecorationMatcherFull(session, true);
		matcher._debug = debug;
		
		// Each call fills one top list and one all list per type; the charm column is built even
		// when it is empty.
		buildSearchTree(PSItemType.TYPE_HEAD, listForCandidate.listEquipHead, listForScanTop.listEquipHead, listForScanAll.listEquipHead);
		buildSearchTree(PSItemType.TYPE_BODY, listForCandidate.listEquipBody, listForScanTop.listEquipBody, listForScanAll.listEquipBody);
		buildSearchTree(PSItemType.TYPE_ARM, listForCandidate.listEquipArm, listForScanTop.listEquipArm, listForScanAll.listEquipArm);
		buildSearchTree(PSItemType.TYPE_WEIST, listForCandidate.listEquipWeist, listForScanTop.listEquipWeist, listForScanAll.listEquipWeist);
		buildSearchTree(PSItemType.TYPE_LEG, listForCandidate.listEquipLeg, listForScanTop.listEquipLeg, listForScanAll.listEquipLeg);
		buildSearchTree(PSItemType.TYPE_CHARM, listForCandidate.listCharm, listForScanTop.listCharm, listForScanAll.listCharm);

		//真実探索-------------------------------------
		long cntor = 0;
		long lastTick = 0;
		boolean disp = true;
		
		// Non threat. Save data for reduce GC
		ArrayList<PSArmorSet> childQue = new ArrayList<>();
		TreeSet<PSArmorSet> childAlready = new TreeSet<>();
		long childAlreadyPurgeCount = 0;
		long finderCancel = 0;
		// In fast +1 mode the finder runs as a skill-only, non-nested scan while the search
		// proceeds.
		if (session.searchPlusOneFast) {
			plusOneFinder = new PlusOneFinder(session, session.searchSkills, items);
			plusOneFinder.useNestedFind = false;
			plusOneFinder.onlySkillScan = true;
		}

		// Non threat. Save data for reduce GC
		ArrayList<PSArmorSet> setList = new ArrayList<>();
		ArrayList<DecorationSlot> tempResult = new ArrayList<DecorationSlot>();
		// iteratorCount is only the starting total. cntorMax grows as children and drawn sets are
		// added, so the percentage shown can drop.
		IMatrixBuilder topMatrix = new MatrixBuilderSkilled(session.searchSkills, session.searchWeaponSlotCount);
		topMatrix.addColumn(listForScanTop.listEquipHead);
		topMatrix.addColumn(listForScanTop.listEquipBody);
		topMatrix.addColumn(listForScanTop.listEquipArm);
		topMatrix.addColumn(listForScanTop.listEquipWeist);
		topMatrix.addColumn(listForScanTop.listEquipLeg);
		if (Repository.getResource().existCharm()) {
			topMatrix.addColumn(listForScanTop.listCharm);
		}
		topMatrix.start();
		long cntorMax = topMatrix.iteratorCount();
		
		progress.startProgress();
		
		lastTick = System.currentTimeMillis();
		while(!progress.isCanceled()) {
			// The clock is read when disp is set or every 1024 steps (the low 10 bits of cntor are
			// zero), and the text is redrawn at most once a second.
			if (disp || ((cntor & 0x03FF) == 0)) {
				long curTick = System.currentTimeMillis();
				if (curTick - lastTick >= 1000) {
					double percent = cntor * 100d / cntorMax;
					progress.progress(percent);
					progress.resetTextLine();
					progress.appendTextLine("Search: " + session.searchSkills.getNamedSkillNameForSearch() + "\n" +
							"Hit: " + listArmorSet.size() + " (Thru: " + finderCancel + ")" + "\n" +
							"Count: " + cntor + "/" + cntorMax + " (Blank: " + topMatrix.skipCount() + ")" + "\n" +						
							"Percent: " + percent + "%" + "\n" +
							(session.searchPlusOneFast ? "+1: " + plusOneFinder.getResultAsText(null, false) + "\n" : ""));
					lastTick = curTick;
				}
				disp = false;
			}

			PSArmorSet armorSet = null;
			boolean fromQueue = false;

			// Queued children are taken before new matrix rows, so each combination's variants are
			// finished depth-first. The loop ends when the queue is empty and the matrix returns
			// false.
			if (!childQue.isEmpty()) {
				armorSet = childQue.remove(childQue.size() - 1);
				fromQueue = true;
			} else {
				armorSet = new PSArmorSet();
				if (topMatrix.next(armorSet.listItems)) {
					armorSet.targetSkills = session.searchSkills;
				} else {
					break;
				}
			}
			cntor++;

			if ((prevResult != null) && (!prevResult.contains(armorSet))) continue;
			
			armorSet.weaponSlotCount = session.searchWeaponSlotCount;

			if (fromQueue && (childAlreadyPurgeCount > 0) && (listArmorSet.contains(armorSet)))
				continue;
			
			
			// Branch order matters. useAnotherCheck and fast +1 run the full check. A weapon with
			// no slots gets the quick check. A maximum of 1 or less only asks whether any set
			// fits, returning true at the first one without filling listResultSearch. Otherwise
			// the full check runs and the weapon slot count is trimmed.
			matcher._useAnotherCheck = useAnotherCheck;
			if (useAnotherCheck) {
				tempResult.clear();
				if (!matcher.canHaveEnoughDecoration(armorSet, true, tempResult)) {
					// なんの役にも立たない組合せ
					continue;
				}
			} else if (session.searchPlusOneFast) {
				tempResult.clear();
				if (!matcher.canHaveEnoughDecoration(armorSet, true, tempResult)) {
					// なんの役にも立たない組合せ
					continue;
				}
			} else if (armorSet.weaponSlotCount <= 0) {
				if (!matcher.canHaveEnoughDecoration(armorSet, false, null))
					continue;
			} else if (session.searchMaxCount <= 1) {
				if (matcher.canHaveEnoughDecoration(armorSet, false, null)) return true;
				continue;
			} else {
				tempResult.clear();
				if (!matcher.canHaveEnoughDecoration(armorSet, true, tempResult)) {
					// なんの役にも立たない組合せ
					continue;
				}
				
				// 実際に使われる武器スロット数に合わせる
				int realWeaponSlotCount = matcher.fixRealWeaponSlot(armorSet, tempResult);

				if (realWeaponSlotCount != armorSet.weaponSlotCount)
					armorSet.weaponSlotCount = realWeaponSlotCount;
			}

			//すり抜け検出
			boolean haveSkip = false;
			if (!session.searchPlusOneFast && session.searchMatome) {
				int max;
				if (Repository.getResource().existCharm()) {
					max = PSItemType.TYPE_CHARM;
				} else {
					max = PSItemType.TYPE_LEG;
				}
				// Type constants are used directly as indices into listItems, from head up to leg
				// or charm.
				for (int type = 0; type <= max; type++) {
					PSItem item = armorSet.listItems.get(type).item;
					if ((item.slotCount != 0) || item.isCopieSkill || (!item.skills.isZero())) {
						if ((item.slotCount > 0) && item.isVirtual) {
							PSArmorSet newSet2 = armorSet.makeSetCopy(); 
							newSet2.listItems.set(type, PSWrap.getVirtualWrap(type, item.slotCount - 1));
							
							if (matcher.canHaveEnoughDecoration(newSet2, false, null)) {
								// 別の経路で積んだ組み合わせは積み直さない
								if (childAlready.add(newSet2)) {
									childQue.add(newSet2);
									cntorMax++;
								}
								haveSkip = true;
							}
						} else {
							PSArmorSet newSet = armorSet.makeSetCopy(); 
							newSet.listItems.set(type, PSWrap.getVirtualWrap(type, 0));
							if (matcher.canHaveEnoughDecoration(newSet, false, null)) {
								if (childAlready.add(newSet)) {
									childQue.add(newSet);
									cntorMax++;
								}
								haveSkip = true;
							}
						}
					}
				}
				if (haveSkip) {
					continue;
				}
			}

			// お守り代替検出
			if (Repository.getResource().existCharm() && !session.searchPlusOneFast && session.searchMatome) {
				if (isCharmHaveReplaceMent(matcher, armorSet)) {
					cntorMax += armorSet.createChildSet(false, childQue, childAlready);
					continue;
				}
			}
			
			armorSet.session = session;
			setList.clear();
			// Expands the grouped and virtual wraps into concrete sets in setList; each one adds
			// to the total.
			armorSet.drawArmorSets(setList, session.searchMatome, session.searchCharmMatome);

			disp = true;
			cntorMax += setList.size();

			for (PSArmorSet set : setList) {
				if (progress.isCanceled()) break;
				
				if (disp || ((cntor & 0x03FF) == 0)) {
					long curTick = System.currentTimeMillis();
					if (curTick - lastTick >= 1000) {
						double percent = cntor * 100d / cntorMax;
						progress.progress(percent);
						progress.resetTextLine();
						progress.appendTextLine("Search: " + session.searchSkills.getNamedSkillNameForSearch() + "\n" +
								"Hit: " + listArmorSet.size() + " (Thru: " + finderCancel + ")" + "\n" +
								"Count: " + cntor + "/" + cntorMax + " (Blank: " + topMatrix.skipCount() + ")" + "\n" +						
								"Percent: " + percent + "%" + "\n" +
								(session.searchPlusOneFast ? "+1: " + plusOneFinder.getResultAsText(null, false) + "\n" : ""));
						lastTick = curTick;
					}
					disp = false;
				}
				cntor++;
				// A set for which the finder finds no +1 is counted as pass-through. With
				// onlySkillScan on, found sets are also counted rather than kept, because the
				// finder's own result map holds the findings used after the loop.
				if (session.searchPlusOneFast) {
					if (!plusOneFinder.findAnyPlusOne(set, null, 60000, tempResult, null)) {
						finderCancel++;
						continue;
					}
					if (plusOneFinder.onlySkillScan) {
						finderCancel++;
						continue;
					}
				}
				listArmorSet.add(set);
				
				// Without defence order the drawing stops as soon as the limit is reached.
				if ((listArmorSet.size() >= session.searchMaxCount) && !session.searchOrderByDeffence) break;
			}

			// すり抜けループ解除
			disp = true;
			// In defence order the extra sets are trimmed from the end. Otherwise the normal
			// search ends here, while fast +1 mode empties the list, trims the finder's memory and
			// keeps going.
			if (listArmorSet.size() >= session.searchMaxCount) {
				if (session.searchOrderByDeffence) {
					while(listArmorSet.size() > session.searchMaxCount) {
						((TreeSet<PSArmorSet>)listArmorSet).pollLast();
					}
				} else {
					if (!session.searchPlusOneFast) break;
					listArmorSet.clear();
					// Save memories
					plusOneFinder.trashGarbage();
				}
			}

			// The drawn set's own children are queued so that its weaker variants are also
			// visited.
			cntorMax += armorSet.createChildSet(false, childQue, childAlready);
			
		}
		
		listResultSearch.addAll(listArmorSet);
		
		progress.resetTextLine();
		progress.appendTextLine("Search: " + session.searchSkills.getNamedSkillNameForSearch() + "\n" +
				"Hit: " + listArmorSet.size() + " (Thru: " + finderCancel + ")" + "\n" +
				"Count: " + cntor + "/" + cntorMax + " (Blank: " + topMatrix.skipCount() + ")" + "\n" +						
				"Percent: 100%" + "\n" +
				(session.searchPlusOneFast ? "+1: " + plusOneFinder.getResultAsText(null, false) + "\n" : ""));


		// Adds one +1 button per skill set the finder found, each with a count of 1.
		if (session.searchPlusOneFast) {
			Map<SkillSet, Set<PSArmorSet>> mapPlusOne = plusOneFinder.getResultMap(null);
			ButtonGroup buttonGroup = new ButtonGroup();
			for (SkillSet skills : mapPlusOne.keySet()) {
				frame.addSkillButtonToPlusOne(buttonGroup, skills, 1, "");
			}
		}
		if (session.searchPlusOneFast && plusOneFinder.onlySkillScan)
			plusOneFinder = null;

		//すべての検索を完了した
		return listResultSearch.size() > 0;
	}
	
	/**
	 * Keeps the wraps whose item appeared in a result and sorts them by PSWrap's natural order.
	 */
	public ArrayList<PSWrap> filterByViewFound(List<PSWrap> armors) {
		ArrayList<PSWrap> result = new ArrayList<PSWrap>(armors.size() + 5);
		for (PSWrap armor : armors) {
			if (armor.item.viewFound) result.add(armor);
		}
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Must follow pageActionScan, since it reads listResultSearch and listForScanAll. Each
	 * appearance adds 1 to the item's viewCount: a helm in three results gains 3, on top of any
	 * earlier count unless clearViewCount ran in between.
	 */
	public void pagePrepareCheck() {
		for (PSArmorSet myset : listResultSearch) {
			for (PSWrap wrap : myset.listItems) {
				wrap.item.viewFound = true;
				wrap.item.viewCount++;
			}
		}
		
		listResultChecked.clear();
		listResultChecked.addAll(listResultSearch);
		
		listForCheck = new PSItemList();

		listForCheck.listEquipHead = filterByViewFound(listForScanAll.listEquipHead);
		listForCheck.listEquipBody = filterByViewFound(listForScanAll.listEquipBody);
		listForCheck.listEquipArm  = filterByViewFound(listForScanAll.listEquipArm);
		listForCheck.listEquipWeist =  filterByViewFound(listForScanAll.listEquipWeist);
		listForCheck.listEquipLeg = filterByViewFound(listForScanAll.listEquipLeg);
		listForCheck.listCharm = filterByViewFound(listForScanAll.listCharm);
		// Decorations are left out of the check lists.
		listForCheck.listDecoration = null;
	}
	
	/**
	 * Virtual charms from the last charm-matome scan. They are not in the base lists, so
	 * clearViewCount resets them here.
	 */
	ArrayList<PSWrap> viewCountTouch = new ArrayList<>();
	public void clearViewCount(boolean doClearFoundFlag) {
		ArrayList<PSItem>[] listList;
		PSBaseItems items = Repository.getBaseItems();
		// The order of the lists does not matter; each one is reset the same way.
		listList = new ArrayList[] {
				items.listEquipHead, 
				items.listEquipBody, 
				items.listEquipArm, 
				items.listEquipWeist, 
				items.listEquipLeg, 
				items.listDecoration, 
				items.listCharm};
		for (ArrayList<PSItem> list : listList) {
			for (PSItem item : list) {
				item.viewCount = 0;
				if (doClearFoundFlag)
					item.viewFound = false;
			}
		}
		// Covers the virtual wraps for types 0 to TYPE_CHARM and slots -1 (copy group) to 3, which
		// relies on the type constants running from 0.
		for (int type = 0; type <= PSItemType.TYPE_CHARM; type++) {
			for (int slot = -1; slot <= 3; slot++) {
				PSWrap wrap = PSWrap.getVirtualWrap(type, slot);
				wrap.item.viewCount = 0;
				if (doClearFoundFlag)
					wrap.item.viewFound = false;
			}
		}
		for (PSWrap wrap : viewCountTouch) {
			wrap.item.viewCount = 0;
			if (doClearFoundFlag)
				wrap.item.viewFound = false;
		}
	}

	public void findPlusOne(PSFrame frame, IProgress progress) {
		// Captures listResultChecked by reference; the worker thread iterates that same list.
		List<PSArmorSet> setList = listResultChecked;
		// An existing skill-only finder is reused. A missing or nested one is replaced with a
		// fresh non-nested, skill-only finder.
		if ((plusOneFinder == null) || plusOneFinder.useNestedFind) {
			plusOneFinder = new PlusOneFinder(session, session.searchSkills, items);
			plusOneFinder.useNestedFind = false;
			plusOneFinder.onlySkillScan = true;
		}
		Thread thread = new Thread() {
			public void run() {
				try {
					progress.startProgress();


					long count = 0;
					Repository.getSkillCategories().listPoints();
					long maxCount = setList.size();
					long prevTick = 0;
					for(PSArmorSet set : setList) {
						if (progress.isCanceled()) break;
						{
							// The text and percentage are refreshed at most once a second, based
							// on the count of sets processed so far.
							long tick = System.currentTimeMillis();
							if (tick - prevTick >= 1000) {
								StringBuilder str = new StringBuilder();
								String text = plusOneFinder.getResultAsText(setList, false);
								str.append("\nSearching " + count);
								str.append("\n" + text);
								progress.resetTextLine();
								progress.appendTextLine(str.toString());
								progress.progress((count) * 100d / maxCount);
								prevTick = tick;
							}
						}
						count++;
						plusOneFinder.findAnyPlusOne(set, null, 60000, null, null);
					}

					{
						StringBuilder str = new StringBuilder();
						String text = plusOneFinder.getResultAsText(setList, false);
						str.append("\nSearching " + count);
						str.append("\n" + text);
						progress.resetTextLine();
						progress.appendTextLine(str.toString());
						progress.progress((count) * 100d / maxCount);
					}

					// Runs after every set has been searched; the text is then redrawn once more
					// with the final count.
					plusOneFinder.tryFixMinus(setList, null);

					{
						StringBuilder str = new StringBuilder();
						String text = plusOneFinder.getResultAsText(setList, false);
						str.append("\nSearching " + count);
						str.append("\n" + text);
						progress.resetTextLine();
						progress.appendTextLine(str.toString());
						progress.progress((count) * 100d / maxCount);
					}
					
					// The finally block still runs after this return, so the progress is finished
					// and the buttons are added on normal completion, on cancellation and after an
					// error alike.
					return;

				} catch(Throwable e) {
					e.printStackTrace();
				} finally {
					progress.finishProgress();

					// Adds one button per skill set, labelled with the number of sets that reach
					// it.
					Map<SkillSet, Set<PSArmorSet>> mapPlusOne = plusOneFinder.getResultMap(null);
					ButtonGroup buttonGroup = new ButtonGroup();
					for (SkillSet skills : mapPlusOne.keySet()) {
						Set<PSArmorSet> set = mapPlusOne.get(skills);
						frame.addSkillButtonToPlusOne(buttonGroup, skills, set.size(), "");
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Copy cards match only other copy cards, whatever their slots or skills. Any other pair needs
	 * equal slot counts and equal masked points in every column.
	 */
	public static boolean isTargetSameSkillsAndSlot(PSWrap base, PSWrap target) {
		if (base.item.isCopieSkill) {
			if (target.item.isCopieSkill) return true;
			return false;
		}
		if (target.item.isCopieSkill) {
			return false;
		}

		if (base.item.slotCount != target.item.slotCount) return false;

		// Both masks must share the same listKind array instance, so only wraps masked against the
		// same search skills may be compared; anything else throws an Error.
		if (base.maskedSkills.listKind == target.maskedSkills.listKind) {
			for (int i = 0; i < base.maskedSkills.listKind.length; i ++) {
				int p1 = base.maskedSkills.point(i);
				int p2 = target.maskedSkills.point(i);
				if (p1 != p2)
					return false;
			}
			return true;
		} else {
			throw new Error("uncaught");
		}
	}
	
	/**
	 * grp が検索スキルについて base 以下の性能しか持たないかを判定する.
	 * @param base
	 * @param searchSkills
	 * @param grp
	 * @return
	 */
	public static boolean isTargetWeakChildren(PSWrap base, SkillSet searchSkills, PSWrap grp) {
		// grp is dominated only if neither is a copy card, base has at least as many slots, and
		// the two are not identical. For each searched skill, grp may not hold one that base
		// lacks. Where both hold it, base needs at least as many points for a positive skill and
		// no more points for a negative one. Example: searching positive A, base A+3 with 2 slots
		// dominates grp A+2 with 1 slot but not grp A+4.
		if (base.item.isCopieSkill || grp.item.isCopieSkill) return false;
		
		if (base.item.slotCount < grp.item.slotCount) return false;
		
		if (isTargetSameSkillsAndSlot(base, grp)) return false;

		SkillSet skill1 = base.maskedSkills;
		SkillSet skill2 = grp.maskedSkills;

		int x1, x2;
		for (int i = 0; i < searchSkills.size(); i ++) {
			SkillKind kind = searchSkills.kind(i);
			x1 = skill1.indexOfKind(kind);
			x2 = skill2.indexOfKind(kind);
			if ((x1 < 0) && (x2 < 0)) continue;
			if (x1 < 0) return false;
			if (x2 >= 0) {
				if (searchSkills.positive(i)) {
					if (skill1.point(x1) < skill2.point(x2)) return false;
				} else {
					if (skill1.point(x1) > skill2.point(x2)) return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * お守りを置き換え可能かをチェックする.
	 * @param matcher
	 * @param set
	 * @return
	 */
	public boolean isCharmHaveReplaceMent(DecorationMatcherFull matcher, PSArmorSet set) {
		boolean found = false;
		int type = PSItemType.TYPE_CHARM;
			
		PSWrap noneItem = PSWrap.getVirtualWrap(type, 0);
		PSWrap original = set.listItems.get(type);
		if (original == null) return false;

		// A 0-slot charm that is virtual or has no skills at all has nothing to replace.
		if (original.item.slotCount == 0) {
			if (original.item.isVirtual) return false;
			if (original.item.skills.isZero()) return false;
		}
		
		// お守りなしでも足りるか
		set.listItems.set(type, noneItem);
		if (matcher.canHaveEnoughDecoration(set, false, null))
			found = true;

		// 子に同じ以外のお守りがある
		if (type == PSItemType.TYPE_CHARM) {
			for (PSWrap replace : original.childArmors) {
				if (replace.item == original.item) continue;
				set.listItems.set(type, replace);
				if (matcher.canHaveEnoughDecoration(set, false, null))
					found = true;
			}
		}

		// Restores the original charm and recomputes the use list from the matcher's target
		// skills, so the set again describes its own charm after the trial swaps.
		set.listItems.set(type, original);
		set.targetSkills = matcher._targetSkills;
		set.calculateUseList(set.targetSkills);

		return found;
	}
}
