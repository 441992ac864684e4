/*
 * Describes a crafting material by name and count; two materials are equal when both name and
 * count match.
 */
package dorraria;

/**
 * PSItemMaterial
 * 材料（ドラゴンの素材剤など）情報を保持するベースクラス
 * */
public class PSItemMaterial {

	public String	name;			// 名前
	public int		count;			// 消費数

	
	@Override
	public boolean equals(Object o){
		PSItemMaterial target = (PSItemMaterial)o;
		if(target == null)	return false;
		
		if(	target.name.equals(name)	&& 
			target.count == count		)	return true;
		
		return false;
	}
}
