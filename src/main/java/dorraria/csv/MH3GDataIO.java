/*
 * Reads MH3G data with the MHP3 loader, pointing it at that game's resource folder.
 */
package dorraria.csv;

import data.data_mhp3.MHP3DataIO;

/**
 * MH3Gのデータ読み込み（書式はMHP3と同じ）
 */
class MH3GDataIO extends MHP3DataIO {
	MH3GDataIO() {
		super("/data/data_mh3g/");
	}
}
