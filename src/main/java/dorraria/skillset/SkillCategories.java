/*
 * Keeps a registry of skill kinds and of named skill points grouped under category names, and
 * answers lookups over them. Points start in a default category and setCategory moves them into
 * named ones. Categories keep insertion order, but listCategoryNames puts the default category
 * last. Searches walk every category in map order and match kinds by reference, so the SkillKind
 * objects inside points must be the same instances kept in listKind. listPointByCategory sorts a
 * copy for display, while addCategory returns the live stored list.
 */
package dorraria.skillset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkillCategories {
	/**
	 * Kinds in registration order; addSkillKind keeps one entry per name by replacing it in place.
	 */
	private ArrayList<SkillKind> listKind = new ArrayList<SkillKind>();
	/**
	 * Category name to its points; LinkedHashMap keeps the order in which categories were first
	 * added, and the constructor adds the default category first.
	 */
	private Map<String,List<SkillPoint>> mapCategory = new LinkedHashMap<String,List<SkillPoint>>();
	private String DEFAULT_NAME="カテゴリなし";
	
	public SkillCategories(){
		mapCategory.put(DEFAULT_NAME, new ArrayList<SkillPoint>());
	}

	/**
	 * 最も近いスキルポイントを返す
	 * 一致するものが無ければnullを返す
	 *
	 * この検索では表示用はカテゴリに関係なく全ての要素を対象とする。
	 * 表示用という性質上、スキル値に比較して大きすぎるもの
	 * （スキル10に対して+25）は存在しないが表示可能（+10は表示）という判定
	 *
	 */
	public SkillPoint getNearSkillPoint(SkillPoint point){
		// Only stored points that are multiples of 5 are candidates; Java's % also gives 0 for
		// values such as -10. For a query of 12 with stored 0, 5, 10 and 15 the result is 10; for
		// -12 with -5, -10 and -15 it is -10. The strict comparisons keep the first of equal
		// candidates.
		SkillPoint found = null;
		for(List<SkillPoint> listPoint : mapCategory.values()){
			for(SkillPoint seek : listPoint){
				if( (seek.skillPoint %5)!=0 ){
					continue;
				}
				if( seek.skillKind==point.skillKind ){
					if( point.skillPoint >= 0 ){
						if( point.skillPoint >= seek.skillPoint && seek.skillPoint >= 0 ){
							if(found==null || found.skillPoint<seek.skillPoint){
								found = seek;
							}
						}
					}else{
						// マイナス値
						if( point.skillPoint <= seek.skillPoint && seek.skillPoint <= 0){
							if(found==null || found.skillPoint>seek.skillPoint){
								found = seek;
							}
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Exact match on kind reference and point value across all categories; positiveRange is not
	 * compared, and the first hit in category order wins.
	 */
	public SkillPoint getMatchSkillPoint(SkillPoint point){
		for(List<SkillPoint> listPoint : mapCategory.values()){
			for(SkillPoint seek : listPoint){
				if( seek.skillKind==point.skillKind ){
					if( seek.skillPoint == point.skillPoint ){
						return seek;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Flattened copy in category order, so default-category points come first here, unlike in
	 * listCategoryNames.
	 */
	public ArrayList<SkillPoint> listPoints(){
		ArrayList<SkillPoint> result = new ArrayList<SkillPoint>();
		for(List<SkillPoint> listPoint : mapCategory.values()){
			result.addAll(listPoint);
		}
		return result;
	}

	public SkillPoint findPointByFixedName(String name){
		for(List<SkillPoint> listPoint : mapCategory.values()){
			for(SkillPoint pt : listPoint){
				// Names are null-checked here, unlike in pointNameToCategory and pointNameToPoint.
				if( pt.pointName!=null && pt.pointName.equals(name)){
					return pt;
				}
			}
		}
		return null;
	}
	
	/**
	 * New points always go into the default category; setCategory moves them out later.
	 */
	public void addPoint(SkillPoint point){
		List<SkillPoint> list = mapCategory.get(DEFAULT_NAME);
		list.add(point);
	}

	/**
	 * Get-or-create that returns the stored list itself, so adding to it changes the category
	 * directly; 9 is only the initial capacity.
	 */
	public List<SkillPoint> addCategory(String categoryName){
		List<SkillPoint> ret = mapCategory.get(categoryName);
		if(ret==null){
			ret = new ArrayList<SkillPoint>(9);
			mapCategory.put(categoryName,ret);
		}
		return ret;
	}
	public Collection<String> listCategoryNames(){
		// The remove/add pair works because LinkedHashSet appends on add; the map's own order is
		// untouched.
		Set<String> result = new LinkedHashSet<String>(mapCategory.keySet());
		result.remove(DEFAULT_NAME);
		/* カテゴリなしは最後 */
		result.add(DEFAULT_NAME);
		return result;
	}
	/**
	 * Kinds in order of first appearance over each category's sorted listing, each kind once;
	 * contains relies on SkillKind's reference equality.
	 */
	public List<SkillKind> listupKindOrdered(){
		List<SkillKind> result = new ArrayList<SkillKind>();
		for(String categoryName : listCategoryNames()){
			List<SkillPoint> pointList = listPointByCategory(categoryName);
			for(int i=0;i<pointList.size();i++){
				SkillKind kind = pointList.get(i).skillKind;
				if(!result.contains(kind)){
					result.add(kind);
				}
			}
		}
		return result;
	}
	
	/**
	 * categoryName must be an existing key, or the stream call fails on null. kindOrder records
	 * each stored point's kind in stored order, so indexOf gives a kind's first position. Example:
	 * stored [A+10, B+5, A-5, A+15] sorts to [A+15, A+10, B+5, A-5]. The stored list is copied,
	 * not reordered.
	 */
	public List<SkillPoint> listPointByCategory(String categoryName){
		final List<SkillPoint> oldList = mapCategory.get(categoryName);
		final List<SkillKind> kindOrder = oldList.stream().map(p -> p.skillKind).toList();
		List<SkillPoint> result = new ArrayList<SkillPoint>(oldList);
		Collections.sort(result,new Comparator<SkillPoint>(){
			@Override
			public int compare(SkillPoint p1, SkillPoint p2) {
				// Negative points go after non-negative ones. Different kinds keep the order in
				// which each kind is first stored. Within a kind, higher points come first, and on
				// equal points the non-positive range comes first.
				if( p1.skillPoint < 0 && p2.skillPoint >=0 ) return 1;
				if( p2.skillPoint < 0 && p1.skillPoint >=0 ) return -1;
				
				if( p1.skillKind != p2.skillKind ){
					int x1 = kindOrder.indexOf(p1.skillKind);
					int x2 = kindOrder.indexOf(p2.skillKind);
					if( x1 < x2 ){
						return -1;
					}else if( x1 > x2 ){
						return 1;
					}
				}
				if( p1.skillPoint > p2.skillPoint ){
					return -1;
				}else if(p1.skillPoint < p2.skillPoint ){
					return 1;
				}
				else if(p1.positiveRange != p2.positiveRange ){
					if(p1.positiveRange)
						return 1;
					else
						return -1;
				}
				return 0;
			}
		});
		return result;
	}

	/**
	 * スキルポイントの名前の文字列からカテゴリ名を返す
	 * @param pointName スキルポイントの名前
	 * @return カテゴリ名
	 */
	public String pointNameToCategory(String pointName){
		// Returns the first category holding a point with this name, or null; every stored
		// pointName must be non-null because equals is called on it.
		for(String cate : mapCategory.keySet()){
			List<SkillPoint> listPoint = mapCategory.get(cate);
			for(int i=0;i<listPoint.size();i++){
				SkillPoint pt = listPoint.get(i);
				if(pt.pointName.equals(pointName)){
					return cate;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan as pointNameToCategory, but returns the point itself.
	 */
	public SkillPoint pointNameToPoint(String pointName){
		for(String cate : mapCategory.keySet()){
			List<SkillPoint> listPoint = mapCategory.get(cate);
			for(int i=0;i<listPoint.size();i++){
				SkillPoint pt = listPoint.get(i);
				if(pt.pointName.equals(pointName)){
					return pt;
				}
			}
		}
		return null;
	}
	public void setCategory(String categoryName,String pointName){
		// Unknown names and moves into the point's current category do nothing; a missing target
		// category is created.
		SkillPoint pt = pointNameToPoint(pointName);
		String cate = pointNameToCategory(pointName);
		if(pt==null||cate==null){
			return ;
		}else{
			List<SkillPoint> oldList = mapCategory.get(cate);
			if(cate.equals(categoryName))return ;
			List<SkillPoint> newList = mapCategory.get(categoryName);
			if(newList==null){
				newList = addCategory(categoryName);
			}
			// Leaving the default category moves every default point of the same kind and keeps
			// their order. The i-- makes the loop revisit the index that the removal shifted the
			// next element into. From a named category only the one point moves.
			if(cate.equals(DEFAULT_NAME)){
				// 複数個一括登録
				for(int i=0;i<oldList.size();i++){
					SkillPoint sp = oldList.get(i);
					if(pt.skillKind==sp.skillKind){
						oldList.remove(i);
						i--;
						newList.add(sp);
					}
				}
			}else{
				oldList.remove(pt);
				newList.add(pt);
			}
			return ;
		}
	}
	public SkillKind findKindByName(String name){
		int i = indexOfKind(name);
		if( i>= 0 ){
			return listKind.get(i);
		}else{
			return null;
		}
	}
	/**
	 * Linear match by name, which must be non-null; returns -1 when absent.
	 */
	public int indexOfKind(String name){
		for(int i=0;i<listKind.size();i++){
			if(name.equals(listKind.get(i).name)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * スキル種類を追加する（同名のものがあれば置き換える）
	 * @param sk
	 */
	public void addSkillKind(SkillKind sk){
		// Replacing in place keeps the kind's position, and that position orders listupKind and
		// therefore SkillSet comparisons.
		int i = indexOfKind(sk.name);
		if(i>=0){
			listKind.set(i,sk);
		}else{
			listKind.add(sk);
		}
	}
	/**
	 * Returns the internal list, not a copy, so changes made by callers affect this registry.
	 */
	public List<SkillKind> listupKind(){
		return listKind;
	}
}
