package dorraria.csv;

/**
 * 保存する設定
 */
public class PSConfig {
	public PSSession lastSession = new PSSession();	// 前回の検索条件
	public int themeNumber = 0;
	public String fontName = "Dialog";
	public int fontStyle = 0;
	public int fontSize = 12;
	public boolean themeLabelColorful = false;
}
