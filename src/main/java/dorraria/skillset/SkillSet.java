/*
 * Stores skill kinds, each with a point value and a positive/negative range flag, in three
 * parallel arrays whose first size slots are live. Sets built by initWithColumn or set_all share
 * another set's kind array and copy it only before a structural change, so sets with identical
 * columns can be combined index by index through the *_fixed methods. Comparison, equality and
 * canonical text follow the kind order registered in the repository's SkillCategories, and the
 * display helpers translate values into named points taken from there.
 */
package dorraria.skillset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import dorraria.csv.Repository;

/**
 * スキル配列。
 * Comparableは並び順を無視して比較する。
 */
public final class SkillSet implements Comparable{
	private static final boolean debug = false;
	
	public SkillKind[] listKind;
	/**
	 * True while listKind may be shared with another SkillSet; set and removeAtIndex copy it first
	 * so the other set's columns stay intact.
	 */
	public boolean isRefListKind;
	public boolean listPositive[];
	public int listPoint[];
	public int size; // visible size
	
	public SkillSet(){
		this(5);
	}
	public SkillSet(int capacity){
		listKind = new SkillKind[capacity];
		listPositive = new boolean[capacity];
		listPoint = new int[capacity];
		isRefListKind = false;
		size = 0;
	}
	
	/**
	 * Shares filter's kind array and marks both sets as sharing. Points and flags get fresh
	 * zero/false arrays of the same length, so their values must be filled in afterwards, as
	 * set_all and fixColumnBy do.
	 */
	public void initWithColumn(SkillSet filter){
		if(filter.listKind==null){
			isRefListKind = false;
			listKind = null;
			listPositive = null;
			listPoint = null;
			size = 0;
		}else{
			isRefListKind = true;
			filter.isRefListKind = true;
			listKind = filter.listKind;
			listPositive = new boolean[filter.listPositive.length];
			listPoint = new int[filter.listPoint.length];
			size = filter.size;
		}
	}
	private void copyWhenReferences(){
		if(isRefListKind){
			SkillKind[] newKind = new SkillKind[listKind.length];
			for(int i=0;i<size;i++){
				newKind[i] = listKind[i];
			}
			listKind = newKind;
			isRefListKind = false;
		}
	}
	/**
	 * Grows all three arrays to newSize and copies the old contents; the new kind array is
	 * private, which ends any sharing.
	 */
	public void ensureCapacity(int newSize){
		if(listKind==null||newSize>listKind.length){
			SkillKind[] newKind = new SkillKind[newSize];
			int[] newPoint = new int[newSize];
			boolean[] newRange = new boolean[newSize];
			if(listKind!=null){
				for(int i=0;i<listPoint.length;i++){
					newKind[i] = listKind[i];
					newPoint[i] = listPoint[i];
					newRange[i] = listPositive[i];
				}
			}
			listKind = newKind;
			listPoint = newPoint;
			listPositive = newRange;
			isRefListKind = false;
		}
	}
	
	public void clear(){
		size = 0;
	}
	
	public int indexOfKind(SkillKind kind){
		for(int i=0;i<size;i++){
			if( this.kind(i)==kind )return i;
		}
		return -1;
	}
	public int pointOfKind(SkillKind kind){
		for(int i=0;i<size;i++){
			if( listKind[i]==kind ){
				return listPoint[i];
			}
		}
		return 0;
	}
	
	public void set(SkillKind kind,int point,boolean range){
		if( kind==null ){
			throw new NullPointerException();
		}
		int index = indexOfKind(kind);
		if( index < 0 ){
			// Only a new kind changes the column layout, so only then is the shared kind array
			// copied; rewriting an existing index stores the same kind reference. Capacity grows
			// from 5 to 20, then to 50, by length*2+10.
			copyWhenReferences();
			index = size;
			size++;
			if(listKind==null){
				ensureCapacity(10);
			}else if(index >= listKind.length){
				ensureCapacity(listKind.length*2+10);
			}
		}
		listKind[index] = kind;
		listPositive[index] = range;
		listPoint[index] = point;
	}
	
	/**
	 * Shifts later entries left over index x; x must be below size.
	 */
	public void removeAtIndex(int x){
		copyWhenReferences();
		for(;x<size-1;x++){
			listKind[x] = listKind[x+1];
			listPositive[x] = listPositive[x+1];
			listPoint[x] = listPoint[x+1];
		}
		size--;
	}
	
	/**
	 * Checks for the same columns in the same order: a shared kind array matches at once,
	 * otherwise sizes and kinds are compared by reference.
	 */
	public boolean isFixedBy(SkillSet filter){
		if(listKind==filter.listKind){
			return true;
		}else if(size!=filter.size){
			return false;
		}else{
			for(int i=0;i<filter.size;i++){
				if( listKind[i]!=filter.listKind[i]){
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Returns a set laid out with filter's columns, taking points from this set by kind. Kinds
	 * missing here get 0 with positive range, and kinds only here are dropped. Example: this {A+5,
	 * B+3} with filter columns [B, C] gives {B+3, C+0}.
	 */
	public SkillSet fixColumnBy(SkillSet filter){
		SkillSet obj = new SkillSet();
		obj.initWithColumn(filter);
		for(int i=0;i<filter.size;i++){
			SkillKind kind = filter.listKind[i];
			int index = this.indexOfKind(kind);
			int point = (index<0?0:this.listPoint[index]);
			boolean range = (index<0?true:this.listPositive[index]);
			obj.listPoint[i] = point;
			obj.listPositive[i] = range;
		}
		return obj;
	}

	public int size(){
		return size;
	}
	
	/**
	 * Index-wise, so slotSkill must have the same columns (isFixedBy).
	 */
	public void minus_fixed(SkillSet slotSkill){
		for(int j=0;j<size;j++){
			listPoint[j] -= slotSkill.listPoint[j];
		}
	}
	/**
	 * Matches by kind and changes only kinds present in this set, as add_only also does; kinds
	 * found only in slotSkill are ignored.
	 */
	public void minus_only(SkillSet slotSkill){
		for(int j=0;j<size;j++){
			int x = slotSkill.indexOfKind(this.listKind[j]);
			if( x >= 0 ){
				listPoint[j] -= slotSkill.point(x);
			}
		}
	}
	public void add_only(SkillSet slotSkill){
		for(int j=0;j<size;j++){
			int x = slotSkill.indexOfKind(this.listKind[j]);
			if( x >= 0 ){
				listPoint[j] += slotSkill.point(x);
			}
		}
	}

	/**
	 * An empty set copies sum and shares its columns, and same columns add index-wise. Otherwise
	 * each kind of sum is added by lookup, keeping this set's range for existing kinds and
	 * appending new kinds with sum's range. Example: {A+5} plus {A+3, B+2--} gives {A+8, B+2--}.
	 */
	public void sum_all(SkillSet sum){
		if( this.size==0 ){
			this.set_all(sum);
		}else if( sum.size==0 ){
			return; // NOTHING
		}else if( isFixedBy(sum) ){
			sum_fixed(sum);
		}else{
			for(int i=0;i<sum.size;i++){
				SkillKind kind = sum.listKind[i];
				boolean range = sum.listPositive[i];
				
				int index = this.indexOfKind(kind);
				int n;
				if(index<0){
					index = this.size;
					n = 0;
				}else{
					range = this.listPositive[index];
					n = this.listPoint[index];
				}
				this.set(kind, n+sum.listPoint[i], range);
			}
		}
	}
	
	/** 自身と同じskillSetにはISFIXEDBY */
	public void sum_fixed(SkillSet slotSkill){
		for(int j=0;j<size;j++){
			listPoint[j] += slotSkill.listPoint[j];
		}
	}
	/**
	 * Adopts slotSkill's columns and size, then copies the values so later point changes here do
	 * not touch slotSkill.
	 */
	public void set_all(SkillSet slotSkill){
		this.initWithColumn(slotSkill);
		for(int j=0;j<size;j++){
			listPositive[j] = slotSkill.listPositive[j];
			listPoint[j] = slotSkill.listPoint[j];
		}
	}
	
	/** 
	 * このスキルセットが指定のスキルセットを満たすか？
	 * */
	public boolean isOver(SkillSet slotSkill){
		// Each required kind present here must reach its value: at least that value for a positive
		// range, at most that value for a negative range. Required kinds absent here are not
		// checked, so {A+10} against {A+5, B+3} is true.
		for(int i=0;i<slotSkill.size;i++){
			SkillKind kind = slotSkill.listKind[i];
			int targetIndex = this.indexOfKind(kind);
			if( targetIndex != -1 ){
				boolean range = slotSkill.listPositive[i];
				int point1 = this.listPoint[targetIndex];
				int point2 = slotSkill.listPoint[i];
				if( range ){ // 指定がポジレンジ
					if( point1 < point2 ) return false;
				}else{ // 指定がネガレンジ
					if( point1 > point2 ) return false;
				}
			}
		}
		for(int i=0;i<this.size;i++){
			SkillKind kind = this.listKind[i];
			int targetIndex = slotSkill.indexOfKind(kind);
			if( targetIndex == -1 ){
				return false; // 指定側に無いスキルがある
			}
		}
		return true;
	}
	
	
	public String skillToString(Comparator<SkillPoint> comp,boolean ignoreZero){
		Collection<SkillPoint> value = null;
		// A comparator sorts the entries and also drops any that compare equal, such as two kinds
		// with the same name under SKILLPOINT_NAME_COMPARATOR; without one, array order is kept.
		if(comp==null){
			value =	new ArrayList<SkillPoint>();
		}else{
			value = new TreeSet<SkillPoint>(comp);
		}
		for(int i=0;i<size;i++){
			if(ignoreZero){
				if(listPoint[i]!=0){
					value.add(new SkillPoint(listKind[i],listPoint[i],listPositive[i]));
				}
			}else{
				value.add(new SkillPoint(listKind[i],listPoint[i],listPositive[i]));
			}
		}
		StringBuilder str = new StringBuilder();
		str.append("{");
		for(SkillPoint p : value){
			// Length 1 means only the brace is written, so a comma precedes every entry after the
			// first. Output looks like {A+10,B-3--}, where -- marks a negative range.
			if(str.length()!=1){
				str.append(",");
			}
			str.append(p.skillKind.name);
			if(p.skillPoint>0){
				str.append("+");
			}
			str.append(p.skillPoint);
			if( !p.positiveRange ){
				str.append("--");
			}
		}
		str.append("}");
		return str.toString();
	}
	public String toString(){
		return skillToString(null,false);
	}
	
	/**
	 * 表示用にスキル名リスト作成
	 * （表示用のスキルポイントからスキルポイントの名前を求める）
	 * @return 名称付きのスキル名前リスト
	 */
	public List<String> getNamedSkillNameForDisplay(){
		List<String> result = new ArrayList<String>();
		SkillCategories categories = Repository.getSkillCategories();
		for(int i=0;i<size;i++){
			SkillPoint point = new SkillPoint(listKind[i],listPoint[i],listPositive[i]);
			// Entries with no nearby named point are left out, so the list can be shorter than
			// size.
			SkillPoint name = categories.getNearSkillPoint(point);
			if(name!=null){
				result.add(name.pointName);
			}
		}
		return result;
	}

	/**
	 * 検索用にスキル名リスト作成
	 * （全カテゴリのスキルを対象に条件合致か否かで判定）
	 * @return 名称付きのスキル名前リスト
	 */
	public List<String> getNamedSkillNameForSearch(){
		List<String> result = new ArrayList<String>();
		SkillCategories categories = Repository.getSkillCategories();
		for(int i=0;i<size;i++){
			SkillPoint point = new SkillPoint(listKind[i],listPoint[i],listPositive[i]);
			SkillPoint name = categories.getMatchSkillPoint(point);
			if(name!=null){
				result.add(name.pointName);
			}else{
				// With no exact name, a negative value off the 5-grid is rounded down to the next
				// multiple, so -7 becomes -10, and that named point is reported with an exclusion
				// suffix. getMatchSkillPoint ignores the false range flag.
				if( (listPoint[i]%5)!=0 && listPoint[i]<0 ){
					int x = listPoint[i];
					while((x%5)!=0){
						x--;
					}
					point = new SkillPoint(listKind[i],x,false); // 5の倍数に切り下げたネガレンジ
					name = categories.getMatchSkillPoint(point);
					if(name!=null){
						result.add(name.pointName+"を除外");
					}
				}
			}
		}
		return result;
	}

	/**
	 * 表示用にスキル名を適切な値に調整します
	 * @return 表示用に調整したスキルセット
	 */
	public SkillSet getNamedSkillSetForDisplay(){
		SkillCategories categories = Repository.getSkillCategories();
		SkillSet result = new SkillSet();
		for(int i=0;i<size;i++){
			SkillPoint point = new SkillPoint(listKind[i],listPoint[i],listPositive[i]);
			SkillPoint name = categories.getNearSkillPoint(point);
			// Kinds without a nearby named point are dropped from the result.
			if(name!=null){
				result.set(name.skillKind, name.skillPoint, name.positiveRange);
			}
		}
		return result;
	}
	
	/**
	 * Independent of order and of range flags; a kind at 0 adds nothing, which matches compareTo
	 * treating a 0 point like an absent kind. The mask keeps the result non-negative.
	 */
	public int hashCode(){
		int n = 0;
		for(int i=0;i<size;i++){
			if( listKind[i]==null ) continue;
			try{
				String name = listKind[i].name;
				if(name!=null){
					n += name.hashCode() * listPoint[i];
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		return n&0x7fffffff;
	}	
	/**
	 * Equality is compareTo==0, so range flags are ignored and a kind with 0 points equals its
	 * absence.
	 */
	public boolean equals(Object o){
		return this.compareTo(o)==0;
	}
	
	/**
	 * o must be a SkillSet. With the same columns, points are compared column by column; otherwise
	 * they are compared over every registered kind in repository order, where a kind missing from
	 * a set counts as 0. The first differing point decides: {A+5} against {A+3} gives 1.
	 */
	public int compareTo(Object o){
		SkillSet set1 = this;
		SkillSet set2 = (SkillSet)o;
		if(this==o) return 0;
		if( set1.isFixedBy(set2) ){
			for(SkillKind kind : set1.listKind){
				int point1 = set1.pointOfKind(kind);
				int point2 = set2.pointOfKind(kind);
				if( point1 < point2 ) return -1;
				if( point1 > point2 ) return 1;
			}
		}else{
			for(SkillKind kind : Repository.getSkillCategories().listupKind()){
				int point1 = set1.pointOfKind(kind);
				int point2 = set2.pointOfKind(kind);
				if( point1 < point2 ) return -1;
				if( point1 > point2 ) return 1;
			}
		}
		return 0;
	}

	/**
	 * Lists nonzero entries in registered kind order as name=point, with a trailing - for a
	 * negative range, for example A=10,B=-5-; kinds that are not registered are left out.
	 */
	public String canonicalString(){
		StringBuffer str = new StringBuffer();
		boolean first = true;
		for(SkillKind kind : Repository.getSkillCategories().listupKind()){
			for(int i=0;i<this.size;i++){
				SkillKind kind2 = this.listKind[i];
				if( kind==kind2 && this.listPoint[i]!=0 ){
					if(!first){
						str.append(",");
					}else{
						first = false;
					}
					str.append(kind2.name);
					str.append("=");
					str.append(listPoint[i]);
					if( !this.listPositive[i] ){
						str.append("-");
					}
				}
			}
		}
		return str.toString();
	}
	public final SkillKind kind(int x){
		return this.listKind[x];
	}
	public final boolean positive(int x){
		return this.listPositive[x];
	}
	public final int point(int x){
		return this.listPoint[x];
	}
	
	/**
	 * Counts each entry toward the target as the point itself for a positive range or its negation
	 * for a negative range, and adds only positive results. Example: A+10 positive, B+3 negative
	 * and C-4 negative give 10+4=14.
	 */
	public int totalDiffPoint(){
		int total = 0;
		for(int i=0;i<this.size;i++){
			int point;
			if(listPositive[i]){
				point = listPoint[i];
			}else{
				point = -listPoint[i];
			}
			if(point>0){
				total += point;
			}
		}
		return total;
	}

	/**
	 * Uses the same per-entry value as totalDiffPoint but takes the largest; returns 0 when none
	 * is positive.
	 */
	public int maxDiffPoint(){
		int max = 0;
		for(int i=0;i<this.size;i++){
			int point;
			if(listPositive[i]){
				point = listPoint[i];
			}else{
				point = -listPoint[i];
			}
			if(point>0){
				if(max < point){
					max = point;
				}
			}
		}
		return max;
	}

	/**
	 * Higher points first, then kind name in ascending order.
	 */
	static public final Comparator<SkillPoint> SKILLPOINT_POINT_COMPARATOR = new Comparator<SkillPoint>(){
		public int compare(SkillPoint A,SkillPoint B){
			int n = A.skillPoint - B.skillPoint;
			if(n<0) return 1; else if(n>0) return -1;
			n = A.skillKind.name.compareTo(B.skillKind.name);
			return n;
		}
	};
	/**
	 * Orders by kind name only.
	 */
	static public final Comparator<SkillPoint> SKILLPOINT_NAME_COMPARATOR = new Comparator<SkillPoint>(){
		public int compare(SkillPoint A,SkillPoint B){
			int n = A.skillKind.name.compareTo(B.skillKind.name);
			return n;
		}
	};
	/**
	 * An empty set also counts as zero.
	 */
	public boolean isZero(){
		for(int i=0;i<size;i++){
			if(listPoint[i]!=0){
				return false;
			}
		}
		return true;
	}
}
