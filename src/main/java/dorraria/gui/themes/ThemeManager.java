/*
 * Switches the Metal look and feel between three themes and sets one font for every UI font
 * default. The chosen font is kept in a static field and put back after each theme switch, because
 * installing a look and feel resets the defaults. Callers change theme or font first and then call
 * updateUITree, so that windows already open are restyled.
 */
package dorraria.gui.themes;

import java.awt.Color;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.plaf.metal.OceanTheme;

/**
 * メタルテーマとフォントの切り替え
 */
public class ThemeManager {
	/** テーマ番号順の名前 */
	public static final String[] THEME_NAMES = {"Ocean", "Steel", "Dark"};

	/**
	 * Null until setFont is first called; until then, theme switches keep the look and feel's own
	 * fonts.
	 */
	private static FontUIResource font = null;

	/**
	 * 0:Ocean 1:Steel 2:Dark。範囲外は0。
	 */
	public static void setMetalTheme(int number) {
		MetalTheme theme;
		switch (number) {
		case 1: theme = new DefaultMetalTheme(); break;
		case 2: theme = new DarkTheme(); break;
		default: theme = new OceanTheme(); break;
		}
		MetalLookAndFeel.setCurrentTheme(theme);
		try {
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Installing a new MetalLookAndFeel restores its default fonts, so the chosen font is
		// applied again here.
		if (font != null) applyFont();
	}

	/**
	 * 既定のUIフォントを設定する
	 */
	public static void setFont(String name, int style, int size) {
		font = new FontUIResource(name, style, size);
		applyFont();
	}

	private static void applyFont() {
		// The keys are copied into an array first, so that put can change the defaults while the
		// loop runs.
		for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
			// Only keys whose value is a FontUIResource are replaced, which leaves other values
			// and fonts set directly by the application alone.
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, font);
			}
		}
	}

	/**
	 * 開いているすべてのウィンドウを描き直す
	 */
	public static void updateUITree() {
		for (Window window : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(window);
			window.repaint();
		}
	}

	/**
	 * 色付きラベルが読みやすい暗いテーマ
	 */
	static class DarkTheme extends DefaultMetalTheme {
		@Override
		public String getName() {
			return "Dark";
		}

		@Override
		protected ColorUIResource getPrimary1() { return new ColorUIResource(new Color(0x9090b0)); }
		@Override
		protected ColorUIResource getPrimary2() { return new ColorUIResource(new Color(0x505070)); }
		@Override
		protected ColorUIResource getPrimary3() { return new ColorUIResource(new Color(0x404060)); }
		@Override
		protected ColorUIResource getSecondary1() { return new ColorUIResource(new Color(0x707070)); }
		@Override
		protected ColorUIResource getSecondary2() { return new ColorUIResource(new Color(0x505050)); }
		@Override
		protected ColorUIResource getSecondary3() { return new ColorUIResource(new Color(0x303030)); }
		/**
		 * getBlack and getWhite trade roles: Metal's "black" text color becomes white, and its
		 * "white" becomes a dark color, for a dark background.
		 */
		@Override
		protected ColorUIResource getBlack() { return new ColorUIResource(Color.white); }
		@Override
		protected ColorUIResource getWhite() { return new ColorUIResource(new Color(0x202020)); }
	}
}
