package dorraria.csv;

import java.util.ArrayList;

import dorraria.PSItem;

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
		switch (itemType) {
		case 0: return listEquipHead;
		case 1: return listEquipBody;
		case 2: return listEquipArm;
		case 3: return listEquipWeist;
		case 4: return listEquipLeg;
		case 5: return listCharm;
		default: return listDecoration;
		}
	}
}
