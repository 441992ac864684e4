/*
 * Loads configuration into Repository on the calling thread, then builds the main window from the
 * last session on the Swing event thread. A second queued task runs after the frame exists: it
 * applies the theme and font, refreshes the UI tree, shows the window and styles its result and
 * my-set lists.
 */
package dorraria;

import javax.swing.SwingUtilities;

import dorraria.csv.PSConfig;
import dorraria.csv.Repository;
import dorraria.gui.PSFrame;
import dorraria.gui.themes.ThemeManager;

public class PSApp {

	public static void main(String args[]){

		Repository.init();		// リポジトリから設定情報を読み込み
		SwingUtilities.invokeLater(new Runnable(){			
			@Override
			public void run(){				
				final PSConfig config = Repository.getConfig();		// コンフィグ設定の取得
				
				// コンフィグ設定情報を参照するメインウィンドウを生成
				final PSFrame mainFrame = new PSFrame(config.lastSession);
				
				// メインウィンドウのインスタンス化が終わった後に、
				// スタイル変更を適用
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
				      //コンフィグの設定を取得して適用
					  ThemeManager.setMetalTheme(config.themeNumber);
					  ThemeManager.setFont(config.fontName,config.fontStyle,config.fontSize);
					  ThemeManager.updateUITree();
		
					  //コンポーネントツリーの更新と描画
					  mainFrame.setVisible(true);
					  mainFrame.doStyleResultList( true );
					  mainFrame.doStyleMysetList( true, "" );
					}
				});

			}
		});
	}
}
