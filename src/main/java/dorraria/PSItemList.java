/*
 * Holds one list of wrapped items per armor part, plus charms and decorations; the constructor
 * gives each a new empty list, so none starts null.
 */
package dorraria;

import java.util.ArrayList;

public class PSItemList {
	public ArrayList<PSWrap> listEquipHead, listEquipBody, listEquipArm, listEquipWeist, listEquipLeg, listCharm, listDecoration;
	public PSItemList(){
		listEquipHead	= new ArrayList<PSWrap>();
		listEquipBody	= new ArrayList<PSWrap>();
		listEquipArm	= new ArrayList<PSWrap>();
		listEquipWeist	= new ArrayList<PSWrap>();
		listEquipLeg	= new ArrayList<PSWrap>();
		listCharm		= new ArrayList<PSWrap>();
		listDecoration	= new ArrayList<PSWrap>();
	}
}
