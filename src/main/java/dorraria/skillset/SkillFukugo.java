/*
 * Expands a search skill set through composite skills: each composite point in mapFukugo replaces
 * the component skills it covers, and every resulting set is expanded again by recursion. Results
 * go into a TreeSet, so sets that SkillSet.compareTo finds equal are kept once, and the input set
 * is always included.
 */
package dorraria.skillset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import dorraria.csv.PSSession;

public class SkillFukugo {

	public Map<SkillPoint,ArrayList<SkillPoint>> mapFukugo = new HashMap<SkillPoint,ArrayList<SkillPoint>>();
	
	public ArrayList<SkillSet> searchFilter(PSSession session){
		ArrayList<SkillSet> list = new ArrayList<SkillSet>();
		list.addAll(searchFilter(session, session.searchSkills));
		return list;
	}
	
	public TreeSet<SkillSet> searchFilter(PSSession session,SkillSet set){
		TreeSet<SkillSet> result = new TreeSet<SkillSet>();
		if( !session.searchFukugo ){
			// スキル複合を探さない
			result.add(set);
			return result;
		}
		for(SkillPoint point : mapFukugo.keySet()){
			ArrayList<SkillPoint> list = mapFukugo.get(point);
			boolean mod = false;
			SkillSet newSet = new SkillSet();
			newSet.set_all(set);
			for(SkillPoint p : list){
				if( p.positiveRange==false ){
					continue;// ネガティブレンジは無視
				}
				SkillKind skind = p.skillKind;
				int src_point = p.skillPoint;
				
				int x = newSet.indexOfKind(skind);
				if(x<0){
					continue;
				}
				int target_point = newSet.point(x);
				// A component replaces the kind when its point reaches the set's value. With
				// {A+10} and a composite C+10 built from A+10 and B+10, A is swapped for C+10 and
				// B is absent and skipped, giving {C+10}.
				if( src_point>=target_point ){
					newSet.removeAtIndex(x);
					newSet.set(point.skillKind,point.skillPoint,point.positiveRange);
					mod = true;
				}
			}
			if(mod){
				TreeSet<SkillSet> newList = searchFilter(session,newSet);
				result.addAll(newList);
			}
		}
		result.add(set);
		return result;
	}
}
