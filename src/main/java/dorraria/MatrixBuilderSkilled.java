/*
 * Enumerates equipment combinations, one item per column, that can still reach a target skill set,
 * and prunes using upper bounds on the points each column can add. The constructor scores
 * decorations against the target and finds the best decoration total for 0 to 3 slots. After
 * addColumn, start must run before next: it puts the body column first, scores and sorts every
 * column, and derives the minimum running points per column. next walks the column indexes like an
 * odometer, using getFailedColumn and skipToNext to drop whole blocks of combinations. A body-copy
 * item is credited with the body's points under a looser bound.
 */
package dorraria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import dorraria.csv.Repository;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillSet;

/**
 * MatrixBuilderSkilled.java
 *  胴体スキルコピーを前提とした組み合わせ生成を行う
 */
public class MatrixBuilderSkilled implements IMatrixBuilder{

	SkillSet targetSkill;
	int weaponSlotCount;
	ArrayList<PSItem> fetch, targetDeco;
	/**
	 * decosScore[x] is what decoration x adds toward the target, counting only points whose sign
	 * matches the target's direction; it stays 0 when nothing matches.
	 */
	int[] decosScore;
	int[] maxScoreOfSlot;
	int needTotal;
	/**
	 * needAboutParts[i] is the running summary columns 0..i must reach if every later column gives
	 * its top value; needAboutCopie is the same bound with each later column credited at least the
	 * body column's top.
	 */
	int[] needAboutParts;
	int[] needAboutCopie;
	int[] topOfTheParts;
	
	/* 列のリスト、配列一列につき装備やモンスターアイテムの配列が入ってる */
	ArrayList<ArrayList> arrayColumnList = new ArrayList<ArrayList>();

	/* 現在参照中のSkillSetリストへのインデックス */
	int[] columnIndex;
	/**
	 * columnWeight[i] is the product of the later column sizes, i.e. how many combinations one
	 * step of column i spans; for sizes 3, 4 and 5 the weights are 20, 5 and 1.
	 */
	int[] columnWeight;

	/* 組み合わせ生成に必要なメンバ変数 */
	boolean endOfMatrix;
	/**
	 * skipCount grows with every skipToNext, including the step after each returned combination;
	 * skipCount() takes returnCount back out.
	 */
	long skipCount;
	long returnCount;


	public MatrixBuilderSkilled(SkillSet targetSkills, int slotCount) {
		targetSkill = targetSkills;
		weaponSlotCount = slotCount;
		
		targetDeco = Repository.getBaseItems().listDecoration;

		decosScore = new int[targetDeco.size()];

		// 装飾品ごとに対象スキルへのポイントをスコアとして求める
		for (int x = 0; x < targetDeco.size(); x++) {
			PSItem deco = targetDeco.get(x);
			int score = 0;
			for (int i = 0; i < deco.skills.size(); i++) {
				SkillKind kind = deco.skills.kind(i); int point = deco.skills.point(i);

				for (int j = 0; j < targetSkill.size(); j++) {
					SkillKind targetKind = targetSkill.kind(j); int targetPoint = targetSkill.point(j); boolean targetPositive = targetSkill.positive(j);

					if (targetKind != kind)     continue;  // スキル種別が同じでなければcontinue

					if (targetPositive) {   // +のスキルは、
						// Example: for a target of +10, a +2 decoration adds 2 and a -1 decoration
						// adds nothing; for a target of -10, a -3 decoration adds 3.
						if ((point < 0) || (targetPoint <= 0))        continue;           // デコのポイントが+で無いもの、または逆、はcontinue
						score += point;     // デコのポイントを加算
					} else {
						if ((point > 0) || (targetPoint >= 0))        continue;           // デコのポイントが-で無いもの、またはその逆は、continue
						score -= point;     // デコのポイントを加算
					}
				}
			}
			if (score > 0) {
				decosScore[x] = score;
			}

		}

		// スロットごとに装飾品による獲得スキルポイントの最大値を求める
		maxScoreOfSlot = new int[4];

		// Slot count 0 always gives 0, because every scored decoration needs at least one slot.
		maxScoreOfSlot[0] = calcScoreForSlot(0, targetDeco); maxScoreOfSlot[1] = calcScoreForSlot(1, targetDeco);
		maxScoreOfSlot[2] = calcScoreForSlot(2, targetDeco); maxScoreOfSlot[3] = calcScoreForSlot(3, targetDeco);
	}


	/**
	 *  指定されたスロット数を持つ防具が装着可能な装飾品のスキルポイント最大値を求める、再帰的処理
	 *
	 * @param maxSlot 防具のスロット数
	 * @param listDeco 対象となる装飾品リスト
	 * @return 装飾品スキルのポイントの最大値
	 */
	public int calcScoreForSlot(final int maxSlot, final ArrayList<PSItem> listDeco) {
		int max = 0;

		for (int x = 0; x < targetDeco.size(); x++) {
			PSItem deco = targetDeco.get(x);
			final int score = decosScore[x];
			final int slot = deco.slotCount;

			if (score <= 0) continue;		// 対象となるスキルが含まれていない場合、continue
			if (slot <= 0)  continue;		// スロットを消費しない装飾品はここでは求めない
			if (maxSlot < slot) continue;	// 対象装飾品のスロットが防具のスロットより多い場合continue

			int s = score;
			// Leftover slots take the best total found recursively, so the same decoration may
			// repeat; for 3 slots, a 1-slot decoration scoring 2 plus the best 2-slot total gives
			// one candidate.
			if (maxSlot >= slot + 1) {
				// まだ先に進む余裕があるので再帰的に処理
				s += calcScoreForSlot(maxSlot - slot, listDeco);
			}

			if (max < s) {
				max = s;
			}
		}
		return max;
	}

	/**
	 * カラム情報を列挙配列に追加します
	 * このとき追加されるカラム一つにはアイテム一つが列挙します
	 *
	 * @param column : カラム
	 */
	@Override
	public void addColumn(ArrayList column) {
		arrayColumnList.add(column);
	}

	/**
	 * 処理回数を取得します
	 * @return 処理回数
	 */
	@Override
	public long iteratorCount() {
		long x = 1;
		for (int i = 0; i < arrayColumnList.size(); i++) {
			@SuppressWarnings("unchecked")
			ArrayList<ArrayList> column = arrayColumnList.get(i);
			x = x * column.size();

		}
		return x;
	}


	/**
	 * 初期化(インデックスを所定の位置に戻す)、ソートなどの前処理を行います
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void start() {
		@SuppressWarnings("unchecked")
		ArrayList firstColumn  = arrayColumnList.get(0);
		// With no body item at the head of column 0, columns 0 and 1 are swapped, so start needs
		// at least one column and, in that case, two; next swaps positions 0 and 1 of every result
		// it returns.
		PSWrap firstWrap = (PSWrap) firstColumn.get(0);
		if (firstWrap.item.itemType != PSItemType.TYPE_BODY) {
			// 胴体が1列目に来るように、1-2列目を入れ替え
			ArrayList secondColumn = arrayColumnList.get(1);
			arrayColumnList.set(0, secondColumn);
			arrayColumnList.set(1, firstColumn);
		}

		columnIndex            = new int[arrayColumnList.size()];
		columnWeight           = new int[arrayColumnList.size()];

		this.needAboutParts    = new int[arrayColumnList.size()];
		this.needAboutCopie    = new int[arrayColumnList.size()];
		this.topOfTheParts     = new int[arrayColumnList.size()];

		// カラムの重みを取得、ここで計算
		for (int i = 0; i < arrayColumnList.size(); i++) {
			int weight = 1;
			for (int x = i + 1; x < arrayColumnList.size(); x++) {
				ArrayList<ArrayList> c = arrayColumnList.get(x);
				final int width = c.size();
				weight *= width;
			}
			columnWeight[i] = weight;
		}

		/* スキルコピーを前提に構築する。
		* スキルの生成が一回だけになるように緩やかな条件で再チェック
		*/
		for (ArrayList column : arrayColumnList) {

			for (Object obj : column) {
				PSWrap wrap = (PSWrap) obj;

				SkillSet skillW = wrap.maskedSkills;

				// Masked skills are rebuilt only when missing or not already fixed by this target.
				if ((skillW != null) && skillW.isFixedBy(targetSkill)) {
					continue;
				}

				wrap.maskedSkills = wrap.item.skills.fixColumnBy(targetSkill);
			}
		}

		// 各装備の対象スキルポイント合計を求め、カラムごとの最大値を記録してソートする
		for (int i = 0; i < this.arrayColumnList.size(); i++) {

			ArrayList<PSWrap> column = (ArrayList<PSWrap>) arrayColumnList.get(i);
			PSWrap top = null;

			for (PSWrap wrap : column) {
				// A piece starts from the best decoration total its slot count allows.
				int tmp = maxScoreOfSlot[wrap.item.slotCount];

				SkillSet skills = wrap.maskedSkills;		// maskedSkillsは対象スキルだけを持ち組み合わせによっては0、の可能性あり


				for (int x = 0; x < skills.size(); x++) {
					int point    = skills.point(x);     // skillのポイント
					boolean positive = targetSkill.positive(x);  // +skillならtrue

					// Each point counts only up to the target amount: for a +10 target, an item
					// with +15 adds 10; for a -10 target, an item with -4 adds 4; opposite signs
					// add nothing.
					if (positive) {
						if (point > 0) {
							if (point > targetSkill.point(x)) {
								tmp += targetSkill.point(x);
							} else
								tmp += point;
						}
					} else {
						if (point < 0) {
							if (point < targetSkill.point(x)) {
								tmp -= targetSkill.point(x);
							} else
								tmp -= point;
						}
					}
				}

				if (tmp < 0) tmp = 0;
				wrap.maskedSkillsSummary = tmp;

				if (top == null) {
					top = wrap;
				} else {
					if (tmp > top.maskedSkillsSummary)    top = wrap;
				}
			}

			if (top == null)
				topOfTheParts[i] = 0;
			else
				topOfTheParts[i] = top.maskedSkillsSummary;

			// ソートを行う。
			Collections.sort(column,
					new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							PSWrap w1 = (PSWrap) o1;
							PSWrap w2 = (PSWrap) o2;

							if (w1.item.isCopieSkill) {
								if (w2.item.isCopieSkill) return 0;   // 胴体コピー同士は0、大小はわからないため
								return -1;                  // 胴体コピーw1の方がやや優先順位は上
							} else {
								if (w2.item.isCopieSkill) return 1;
							}

							if (w1.maskedSkillsSummary > w2.maskedSkillsSummary) {
								return -1;
							} else if (w1.maskedSkillsSummary == w2.maskedSkillsSummary) {
								return 0;
							}
							return 1;

						}
					}
			);
		}

		/* 対象スキルの必要ポイントを求める */
		needTotal = 0;
		// needTotal is the sum of target amounts in their own direction, e.g. +10 and -5 give 15.
		for(int i = 0; i < targetSkill.size(); i++){
			if(targetSkill.positive(i)){
				if(targetSkill.point(i) > 0){
					needTotal += targetSkill.point(i);
				}
			}else{
				if(targetSkill.point(i) < 0){
					needTotal -= targetSkill.point(i);
				}
			}
		}

		// Weapon slots take the best decoration total for their count off the need, with a floor
		// of 0; need 20 with a 2-slot total of 4 leaves 16.
		if (weaponSlotCount >= 1) {
			if (needTotal >= maxScoreOfSlot[weaponSlotCount])
				needTotal -= maxScoreOfSlot[weaponSlotCount];
			else
				needTotal = 0;
		}

		/* 各カラムのスキルポイント獲得量により、カラムごとの必要スキルポイント数を求める
		   あるカラムまでに必要なポイントは、必要ポイント合計から
		   それより後ろのカラムの最大値の合計を引いたものとなる。
		  */
		for (int i = 0; i < this.arrayColumnList.size(); i++) {
			// スキルコピーを考慮しない場合
			int need = needTotal;
			// スキルコピーを考慮した場合
			int needCopie = needTotal;
			// Example: needTotal 20 with tops 8, 5 and 6 gives needAboutParts 9, 14, 20 and
			// needAboutCopie 4, 12, 20, since under copy each later column counts at least the
			// body's 8.
			for (int j = i + 1; j < this.arrayColumnList.size(); j++) {
				need -= topOfTheParts[j];
				// スキルコピーしているとき
				// 胴体スキルポイントが高い場合
				if (this.topOfTheParts[0] > this.topOfTheParts[j])
					needCopie -= this.topOfTheParts[0];
				else
					needCopie -= this.topOfTheParts[j];

			}

			this.needAboutParts[i] = need;
			this.needAboutCopie[i] = needCopie;
		}
		skipCount = 0;
	}

	/**
	 * 失敗(=必要スキルを満たさなかった)場合、そのカラムをどれにするか
	 * 戻り値 : 失敗カラムの数値。全部合格なら-1になる
	 * @param listWrap : 各カラムを持つリスト
	 * @return 失敗カラム
	 */
	int getFailedColumn(ArrayList listWrap){

		// スキルコピー装備が含まれているかどうかを確認
		boolean hasBodyCopie = false;
		for( int x = 0; x < listWrap.size(); x++ ){
			PSWrap wrap = (PSWrap)listWrap.get( x );
			if( wrap.item.isCopieSkill ){
				hasBodyCopie = true;
				break;
			}
		}

		// 判定用の変数群を定義
		int summary = 0;
		int failed = -1;

		// スキルコピー装備がある場合は、コピー用の判定式
		if( hasBodyCopie ){
			// Under the copy rule, column 0 is the body after start, its points seed the sum and
			// are never checked alone, and each copy item adds the body's summary instead of its
			// own.
			PSWrap body = (PSWrap)listWrap.get( 0 );
			summary = body.maskedSkillsSummary;

			// 頭からチェックし、ダメだったカラムを返す
			for( int x = 1; x < listWrap.size(); x++ ){
				PSWrap wrap = (PSWrap)listWrap.get( x );
				if( wrap.item.isCopieSkill ){
					summary += body.maskedSkillsSummary;	// コピー装備の場合胴体のポイントを使う
				}else{
					summary += wrap.maskedSkillsSummary;
				}

				// スキルポイントが不足していればそのカラムを失敗とする
				if( this.needAboutCopie[ x ] > summary ){
					failed = x;
					break;
				}
			}
		}
		// スキルコピー装備がない場合は、通常通りの判定
		else{
			// 頭からチェックし、ダメだったカラムを返す
			for( int x = 0; x < listWrap.size(); x++ ){
				PSWrap wrap = (PSWrap)listWrap.get( x );
				summary += wrap.maskedSkillsSummary;
				// The first column whose running summary falls below its bound fails; if none
				// does, -1 is returned.
				if( this.needAboutParts[ x ] > summary ){
					failed = x;
					break;
				}
			}
		}

		return failed;
	}

	/**
	 * 各ルートのCSVWrapの組み合わせを列挙します。
	 *
	 * @return true : 列挙あり
	 */
	boolean fetchInternal(ArrayList result){

		if(endOfMatrix) return false;

		result.clear();


		for(int i = 0; i < arrayColumnList.size(); i++){
			ArrayList e = arrayColumnList.get(i);
			// Takes the current item of every column into result, replacing what it held.
			Object data = e.get(columnIndex[i]);
			result.add(data);
		}
		return true;
	}

	/**
	 * スキップしたことによって最終的に組み合わせから取り除かれた回数を戻します
	 * @return スキップ回数
	 */
	@Override
	public long skipCount(){
		return skipCount - returnCount;
	}

	/**
	 * 次の組み合わせを生成します
	 *
	 * @param result	現在の組み合わせ
	 * @return 	組み合わせがあればtrue
	 */
	@Override
	public boolean next(ArrayList result){
		for(;;){
			// カラムを一なめする
			boolean ret = fetchInternal(result);
			// 無ければ終了
			if(!ret)
				return false;

			// 先頭から判定し、失敗したカラムを求める
			int failed = getFailedColumn(result);

			// 全カラムが合格なら抜ける
			if( failed < 0 )
				break;

			// コピースキルを含むアイテムである場合
			boolean hasBodyCopie = false;
			// 失敗カラムより後で、コピー装備を持つ最後のカラム（コピー装備は列の先頭にある）
			int copieColumn = -1;
			// Scanning stops at the first chosen copy item; until then, copieColumn keeps the last
			// column after the failed one whose sorted head is a copy item.
			for( int x = 0; x < result.size(); x++ ){
				PSWrap wrap = (PSWrap)result.get( x );
				if( wrap.item.isCopieSkill ){
					hasBodyCopie = true;
					break;
				}
				if( x > failed && ((PSWrap)arrayColumnList.get( x ).get( 0 )).item.isCopieSkill ){
					copieColumn = x;
				}
			}

			// Columns are sorted by falling summary, so with the same earlier choices no later
			// item of the failed column can pass. The column before it is advanced instead. With a
			// copy item, or when column 0 fails, only the failed column moves. Without one, while a
			// later column still holds copy items, which the looser copy rule judges, the column
			// before the last such column moves: up to it every skipped combination has no copy.
			if (!hasBodyCopie && copieColumn > 0) {
				skipToNext(copieColumn - 1);
			} else if (!hasBodyCopie && (failed != 0)) {
				/* 現在の失敗カラムよりも左（手前）を先進めしてしまう */
				skipToNext(failed - 1);

			} else {
				/* 現在の失敗カラムは、パターンの限りを尽くされたので進めてしまう	*/
				skipToNext(failed);
			}
		}

		// 次回の呼び出しに備えて最終カラムを進める
		skipToNext(this.arrayColumnList.size() - 1);

		// 戻り値用に頭部と胴体を入れ替え
		PSWrap head = (PSWrap)result.get( 1 );
		PSWrap body = (PSWrap)result.get( 0 );
		result.set( 0, head );
		result.set( 1, body );

		// The weight-1 skip just made for the last column is balanced here so that skipCount()
		// reports only pruned combinations.
		returnCount++;

		return true;
	}


	/**
	 * 指定したカラムのインデックスを次へ進める
	 *
	 * @param column : target column
	 * @return カラムがまだあればtrue
	 */
	boolean skipToNext(int column){
		// Moves like an odometer: it advances the column, zeroes all later columns, carries left
		// on overflow, and ends the matrix once column 0 overflows or the column is negative.
		if(endOfMatrix)
			return false;
		if (column < 0) {
			endOfMatrix = true;
			return false;
		}

		boolean firstEnter = true;
		for(;;){
			columnIndex[column]++;
			if(firstEnter) {
				// Only on the first step does it add the column's weight and subtract positions
				// already passed in later columns; with weights 20, 5, 1 at indexes (0,2,3) and a
				// column size of 5, advancing column 1 adds 5-3=2, for (0,2,3) and (0,2,4).
				skipCount += columnWeight[column];
				firstEnter = false;
				if (column+1 <= arrayColumnList.size()) {
					for (int j = column+1; j < arrayColumnList.size(); j++) {
						skipCount -= columnWeight[j] * columnIndex[j];
					}
				}
			}


			for (int j = column+1; j < arrayColumnList.size(); j++) {
				columnIndex[j] = 0;
			}

			/* インデックスが限界を超えていた */
			ArrayList e = arrayColumnList.get(column);
			if (columnIndex[column] < e.size()) {
				break;
			}else if(column-1 >= 0){
				column--;
			}else{
				endOfMatrix = true;
				return false;
			}
		}
		return true;
	}
}
