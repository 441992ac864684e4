/*
 * Supplies MHP3 settings through the GameResource interface: fixed answers about which charm and
 * fukugo features exist, the config and my-set file names, and a display color per item. Both
 * reading methods go through the single MHP3DataIO instance held in reader.
 */
package data.data_mhp3;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorraria.PSItem;
import dorraria.PSItemType;
import dorraria.csv.GameResource;

public class MHP3Resource implements GameResource{
	/**
	 * Implementation of GameResource for MHP3
	 */
	
	private MHP3DataIO reader = new MHP3DataIO();
	private boolean monoArmor = false;
	
	@Override
	public String nameOfGame() {
		return "MHP3";
	}
	@Override
	public boolean existCharm() {
		return true;
	}
	@Override
	public boolean existCharmG() {
		return false;
	}
	@Override
	public void readCSV() throws IOException {
		reader.readAll();
	}
	@Override
	public boolean existFukugo() {
		return false;
	}
	@Override
	public Color getArmorColor(PSItem item) {
		// When monoArmor is true, every item is drawn black and the rules below are skipped.
		if(monoArmor) return Color.BLACK;
		
		if(item.itemType == PSItemType.TYPE_DECORATION){
			return Color.WHITE;

		}else if(item.itemType == PSItemType.TYPE_CHARM){
			// Charm prefixes are tried in order, so a name starting with 女王 turns green before the
			// shorter 王 prefix is tested; a charm matching no prefix is white.
			if(item.name.startsWith("龍"))			return Color.RED;
			if(item.name.startsWith("女王"))		return Color.GREEN;
			if(item.name.startsWith("王"))			return Color.CYAN;
			if(item.name.startsWith("城塞"))		return Color.PINK;
			if(item.name.startsWith("騎士"))		return Color.YELLOW;
			if(item.name.startsWith("闘士"))		return Color.MAGENTA;
			
			return Color.WHITE;
		}	
		
		// Other items are colored by rarity 1 to 7; any other rank, such as 0 or 8, falls through
		// to white.
		switch(item.rareRank){
			case   1:	return Color.WHITE;
			case   2:	return Color.MAGENTA;
			case   3:	return Color.YELLOW;
			case   4:	return Color.PINK;
			case   5:	return Color.GREEN;
			case   6:	return Color.CYAN;
			case   7:	return Color.RED;
			default:	break;
		}
		
		return Color.WHITE;
	}
	@Override
	public String getConfigFile() {
		return "PSConfig.ini";
	}
	@Override
	public String getMysetFile() {
		return "PSMySet.ini";
	}
	@Override
	public List<PSItem> readCharmCSV(String fileName) throws IOException{
		ArrayList<PSItem> listCharm = new ArrayList<PSItem>();
		// Each call fills and returns a new list.
		reader.readCharmCSVFile(PSItemType.TYPE_CHARM, fileName, listCharm);
		return listCharm;
	}
}
