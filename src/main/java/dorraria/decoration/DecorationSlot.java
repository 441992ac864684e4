/*
 * One state of the decoration search: remaining free slots, the skill points still missing, and
 * the decorations placed so far on the body and elsewhere. construct fills it from an armour set.
 * Each apply method returns a new state built with makeCopy and leaves the receiver unchanged, or
 * returns null when the decoration does not fit. Non-body armour slots are pooled by width, and
 * equals compares slots, missing points and placed counts, so states reached in different orders
 * merge.
 */
package dorraria.decoration;

import java.util.Arrays;
import java.util.List;

import dorraria.PSArmorSet;
import dorraria.PSItem;
import dorraria.PSItemType;
import dorraria.PSWrap;
import dorraria.skillset.SkillSet;

/**
 * 装飾品探索の状態ひとつ。
 * slotAvail は {胴の空き, 武器の空き, 空き1の穴の数, 空き2の穴の数, 空き3の穴の数}。
 * 胴以外の防具の穴は幅ごとの数だけを持つので、別の順で同じ配置になった状態は等しい。
 */
public class DecorationSlot {
	private static final int BODY = 0;
	private static final int WEAPON = 1;

	/**
	 * Shared by every copy of this state.
	 */
	public List<PSItem> listDeco;
	public int[] slotAvail = new int[5];
	public SkillSet diffSkills;					// 不足しているポイント（検索スキルの列）
	public DecorationCount mapDecoration;		// 胴以外・武器に付けた装飾品
	public DecorationCount mapBodyDecoration;	// 胴に付けた装飾品
	/**
	 * Body decorations take effect 1 + copieCount times.
	 */
	private int copieCount;						// 胴系統倍化の部位数

	public DecorationSlot(List<PSItem> decos) {
		listDeco = decos;
		mapDecoration = new DecorationCount(decos);
		mapBodyDecoration = new DecorationCount(decos);
	}

	/**
	 * Resets every field, so an instance can be refilled. Body 3, weapon 1, head 2, arm 2 and leg
	 * 1 give {3,1,1,2,0}.
	 */
	public void construct(SkillSet diff, PSArmorSet set, int weaponSlots) {
		diffSkills = new SkillSet();
		diffSkills.set_all(diff);
		Arrays.fill(slotAvail, 0);
		copieCount = 0;
		slotAvail[WEAPON] = weaponSlots;
		for (int i = 0; i < set.listItems.size(); i++) {
			PSWrap wrap = set.listItems.get(i);
			if (wrap == null) continue;
			if (wrap.item.isCopieSkill) copieCount++;
			if (i == PSItemType.TYPE_BODY) {
				slotAvail[BODY] = wrap.item.slotCount;
			} else if (wrap.item.slotCount > 0) {
				// The body keeps an exact free count because it can take several decorations;
				// other parts are pooled by hole width.
				slotAvail[1 + wrap.item.slotCount]++;
			}
		}
	}

	private DecorationSlot makeCopy() {
		DecorationSlot obj = new DecorationSlot(listDeco);
		obj.slotAvail = slotAvail.clone();
		obj.diffSkills = new SkillSet();
		obj.diffSkills.set_all(diffSkills);
		obj.mapDecoration = mapDecoration.makeCopy();
		obj.mapBodyDecoration = mapBodyDecoration.makeCopy();
		obj.copieCount = copieCount;
		return obj;
	}

	/**
	 * 胴の空きに付ける。胴系統倍化の部位ごとにもう一度ポイントが入る。入らなければnull。
	 */
	public DecorationSlot applyToBody(PSItem deco) {
		if (slotAvail[BODY] < deco.slotCount) return null;
		DecorationSlot next = makeCopy();
		next.slotAvail[BODY] -= deco.slotCount;
		// Runs copieCount + 1 times, so with one copy-body part a body decoration's points are
		// taken off twice.
		for (int i = 0; i <= copieCount; i++) {
			next.diffSkills.minus_only(deco.skills);
		}
		next.mapBodyDecoration.increment(deco);
		return next;
	}

	/**
	 * 胴以外で入る穴のうち最も狭いものに付け、防具に入らなければ武器に付ける。入らなければnull。
	 */
	public DecorationSlot applyAuto(PSItem deco) {
		// Scanning up from the exact width uses the narrowest fitting hole first, and any leftover
		// width goes back as a smaller hole. A width-1 decoration in a 3-hole lowers index 4 by
		// one and raises index 3 by one.
		for (int width = deco.slotCount; width <= 3; width++) {
			if (slotAvail[1 + width] > 0) {
				DecorationSlot next = makeCopy();
				next.slotAvail[1 + width]--;
				int rest = width - deco.slotCount;
				if (rest > 0) next.slotAvail[1 + rest]++;
				return next.put(deco);
			}
		}
		// The weapon is a single count reduced by the width, so several decorations can share it.
		if (slotAvail[WEAPON] < deco.slotCount) return null;
		DecorationSlot next = makeCopy();
		next.slotAvail[WEAPON] -= deco.slotCount;
		return next.put(deco);
	}

	/**
	 * まとめた装飾品を、幅がちょうど同じ穴（防具、なければ武器）に付ける。入らなければnull。
	 */
	public DecorationSlot applyAutoFixed(PSItem deco) {
		int width = deco.slotCount;
		// Widths outside 1 to 3 never fit.
		if (width < 1 || width > 3) return null;
		DecorationSlot next = makeCopy();
		if (slotAvail[1 + width] > 0) {
			next.slotAvail[1 + width]--;
		} else if (slotAvail[WEAPON] == width) {
			next.slotAvail[WEAPON] = 0;
		} else {
			return null;
		}
		return next.put(deco);
	}

	/**
	 * Changes this state, and is called only on fresh copies.
	 */
	private DecorationSlot put(PSItem deco) {
		diffSkills.minus_only(deco.skills);
		mapDecoration.increment(deco);
		return this;
	}

	public int totalAvailCount() {
		// Counts free slot units, with body units weighted 1 + copieCount. {2,1,1,1,0} with
		// copieCount 1 gives 2*2+1+1+2 = 8.
		return slotAvail[BODY] * (1 + copieCount) + slotAvail[WEAPON] + slotAvail[2] + slotAvail[3] * 2 + slotAvail[4] * 3;
	}

	public int getBodyAvailable() {
		return slotAvail[BODY];
	}

	/**
	 * 胴以外（武器を含む）で最も広い空き
	 */
	public int getSlotMaxCount() {
		int max = slotAvail[WEAPON];
		// Only widths above the weapon's free count are checked, so the result is the larger of
		// the weapon count and the widest armour hole.
		for (int width = 3; width > max; width--) {
			if (slotAvail[1 + width] > 0) return width;
		}
		return max;
	}

	public int getWeaponSlotAvailable() {
		return slotAvail[WEAPON];
	}

	/**
	 * 付けた装飾品のスキルをすべて足したもの（胴の装飾品は胴系統倍化の分も）
	 */
	public SkillSet getFullDecorationSkills() {
		SkillSet sum = new SkillSet();
		addAll(sum, mapDecoration, 1);
		// Body decorations are summed 1 + copieCount times, in line with how applyToBody reduced
		// diffSkills.
		addAll(sum, mapBodyDecoration, 1 + copieCount);
		return sum;
	}

	private static void addAll(SkillSet sum, DecorationCount map, int times) {
		for (int i = 0; i < map.size(); i++) {
			for (int n = 0; n < map.count(i) * times; n++) {
				sum.sum_all(map.deco(i).skills);
			}
		}
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(slotAvail) * 31 + diffSkills.hashCode() + mapDecoration.hashCode() * 7 + mapBodyDecoration.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		DecorationSlot that = (DecorationSlot) o;
		// Compares only the first size points of diffSkills.
		return Arrays.equals(slotAvail, that.slotAvail)
				&& Arrays.equals(diffSkills.listPoint, 0, diffSkills.size, that.diffSkills.listPoint, 0, that.diffSkills.size)
				&& mapDecoration.equals(that.mapDecoration) && mapBodyDecoration.equals(that.mapBodyDecoration);
	}
}
