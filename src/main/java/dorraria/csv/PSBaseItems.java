/*
 * Holds every item read from game data in one list per part. listOfType maps a part number to its
 * list, and the loader appends items through it.
 */
package dorraria.csv;

import java.util.ArrayList;

import dorraria.PSItem;
import dorraria.PSItemType;

/**
 * ゲームデータから読み込んだ全アイテム
 */
public class PSBaseItems {
	public ArrayList<PSItem> listEquipHead = new ArrayList<PSItem>();
	public ArrayList<PSItem> listEquipBody = new ArrayList<PSItem>();
	public ArrayList<PSItem> listEquipArm = new ArrayList<PSItem>();
	public ArrayList<PSItem> listEquipWeist = new ArrayList<PSItem>();
	public ArrayList<PSItem> listEquipLeg = new ArrayList<PSItem>();
	public ArrayList<PSItem> listCharm = new ArrayList<PSItem>();
	public ArrayList<PSItem> listDecoration = new ArrayList<PSItem>();

	/**
	 * 種別 (PSItemType) ごとのリスト
	 */
	public ArrayList<PSItem> listOfType(int itemType) {
		// Any number other than the six parts handled here, the decoration type included, falls
		// through to the decoration list.
		switch (itemType) {
		case PSItemType.TYPE_HEAD: return listEquipHead;
		case PSItemType.TYPE_BODY: return listEquipBody;
		case PSItemType.TYPE_ARM: return listEquipArm;
		case PSItemType.TYPE_WEIST: return listEquipWeist;
		case PSItemType.TYPE_LEG: return listEquipLeg;
		case PSItemType.TYPE_CHARM: return listCharm;
		default: return listDecoration;
		}
	}
}
