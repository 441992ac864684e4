/*
 * Reads MHP2G data with the MHP3 loader, pointing it at that game's resource folder.
 */
package dorraria.csv;

import data.data_mhp3.MHP3DataIO;

/**
 * MHP2Gのデータ読み込み（書式はMHP3と同じ）
 */
class MHP2GDataIO extends MHP3DataIO {
	MHP2GDataIO() {
		super("/data/data_mhp2g/");
	}
}
