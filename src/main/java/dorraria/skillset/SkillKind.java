/*
 * Skill kind identified by reference and ordered by creation: each constructor call takes the next
 * value of a shared static counter, and compareTo compares those numbers.
 */
package dorraria.skillset;

public final class SkillKind implements Comparable{
	static int staticSeq = 1;
	
	public final String name;
	public final int seq = staticSeq++;
	
	public SkillKind(String name){
		this.name = name;
	}
	@Override
	public int compareTo(Object o) {
		if( this==o )return 0;
		SkillKind that = (SkillKind)o;
		if( seq < that.seq ) return -1;
		if( seq > that.seq ) return 1;
		return 0;
	}
	
	@Override
	public String toString(){
		return name;
	}
}
