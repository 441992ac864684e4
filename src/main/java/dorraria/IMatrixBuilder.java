package dorraria;

import java.util.ArrayList;

/**
 * IMatrixBuilder
 * 組み合わせを生成するインターフェースクラスです
 */
public interface IMatrixBuilder {
	/**
	 * カラム情報を列挙配列に追加します
	 * このとき追加されるカラム一つにはアイテム一つが列挙します
	 * 
	 * @param column : カラム
	 */
	public abstract void addColumn(ArrayList column);
	
	/**
	 * 処理回数を取得します
	 * @return 処理回数
	 */
	public abstract long iteratorCount();
	
	/**
	 * スキップしたことによって最終的に組み合わせから取り除かれた回数を戻します
	 * @return スキップ回数
	 */
	public abstract long skipCount();
	
	/**
	 * 初期化(インデックスを所定の位置に戻す)、ソートなどの前処理を行います
	 */
	public abstract void start();
	/**
	 * 次のカラムをインデックスが指す位置のものに更新します
	 * 
	 * @param result 次のCSVWrapの組み合わせ
	 * @return 組み合わせがあればtrue
	 */
	public abstract boolean next(ArrayList result);
}
