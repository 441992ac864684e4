/*
 * A skill kind paired with a point value and a direction flag. pointName is optional, and toString
 * falls back to the kind's name followed by the points when it is absent.
 */
package dorraria.skillset;

/**
 * スキル系統とポイントの組。pointName はそのポイントで発動するスキルの名前。
 */
public class SkillPoint {
	public SkillKind skillKind;		// スキル系統
	public int skillPoint;			// ポイント
	public boolean positiveRange;	// プラス方向の指定ならtrue
	public String pointName;		// 発動スキル名

	public SkillPoint(SkillKind skillKind, int skillPoint, boolean positiveRange) {
		this.skillKind = skillKind;
		this.skillPoint = skillPoint;
		this.positiveRange = positiveRange;
	}

	@Override
	public String toString() {
		// For example, a kind named X with 10 points and no pointName prints as "X10".
		return pointName != null ? pointName : skillKind.name + skillPoint;
	}
}
