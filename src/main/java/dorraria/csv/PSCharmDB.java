package dorraria.csv;

import java.util.ArrayList;
import java.util.List;

import dorraria.PSItem;
import dorraria.skillset.SkillSet;

/**
 * ゲームに同梱したお守り表
 */
public class PSCharmDB {
	public List<PSItem> readExtraCharm(SkillSet skills) {
		return new ArrayList<PSItem>();
	}
}
