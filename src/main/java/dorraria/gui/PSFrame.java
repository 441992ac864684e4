/*
 * Main search window. It edits one PSSession, runs searches on a worker thread and shows the
 * results, the per-item check page, the +1 page and the saved my-set list. storeSession copies the
 * controls into the session, and doSearch hands a copy of that session to a new Engine on a
 * background thread. The lists that Engine leaves are then posted back to the Swing thread with
 * invokeLater. +1 buttons can arrive from any thread, and choosing one replaces the search skills.
 * My-set entries are rewritten to a pipe-separated file on every change and read back when the
 * window is built.
 */
package dorraria.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import dorraria.Engine;
import dorraria.PSArmorSet;
import dorraria.PSItem;
import dorraria.PSItemList;
import dorraria.PSWrap;
import data.data_mhp3.MHP3DataIO;
import dorraria.csv.PSConfig;
import dorraria.csv.PSSession;
import dorraria.csv.Repository;
import dorraria.gui.progress.ProgressDialog;
import dorraria.gui.themes.ThemeManager;
import dorraria.skillset.SkillCategories;
import dorraria.skillset.SkillKind;
import dorraria.skillset.SkillPoint;
import dorraria.skillset.SkillSet;

/**
 * メインウィンドウ：検索条件、検索結果
 */
public class PSFrame extends JFrame {
	/**
	 * The live conditions. storeSession writes the screen into it, and doSearch gives the engine a
	 * copy from makeCopy instead of this object.
	 */
	private final PSSession session;
	/**
	 * Replaced on every search before the worker starts, so doPlusOne, getEngine and applyStyle
	 * always read the engine of the latest search.
	 */
	private Engine engine;
	/**
	 * One dialog is reused for every search and +1 run; finishProgress disposes it and
	 * startProgress shows it again.
	 */
	private final ProgressDialog progress;

	// 検索条件
	private final JComboBox<String> categoryCombo = new JComboBox<String>();
	private final JComboBox<SkillPoint> pointCombo = new JComboBox<SkillPoint>();
	/**
	 * The search skills. addSkill keeps a single entry per skillKind; loadSession and
	 * setWantedSkills fill it directly after clearing it.
	 */
	final DefaultListModel<SkillPoint> skillModel = new DefaultListModel<SkillPoint>();
	private final JList<SkillPoint> skillList = new JList<SkillPoint>(skillModel);
	/**
	 * numberCombo(1, 9) gives nine items whose value equals the label, 1 to 9.
	 */
	private final JComboBox<MyComboBoxElement> hunterRankCombo = numberCombo(1, 9);
	private final JComboBox<MyComboBoxElement> townRankCombo = numberCombo(1, 9);
	/**
	 * The values 1 and 2 are what storeSession writes into session.searchGenderType.
	 */
	private final JComboBox<MyComboBoxElement> genderCombo = new JComboBox<MyComboBoxElement>(new MyComboBoxElement[] {
			new MyComboBoxElement("男", 1), new MyComboBoxElement("女", 2)});
	private final JComboBox<MyComboBoxElement> hunterTypeCombo = new JComboBox<MyComboBoxElement>(new MyComboBoxElement[] {
			new MyComboBoxElement("剣士", 1), new MyComboBoxElement("ガンナー", 2)});
	private final JComboBox<MyComboBoxElement> weaponSlotCombo = numberCombo(0, 3);
	private final JTextField maxCountField = new JTextField(5);
	private final JCheckBox matomeCheck = new JCheckBox("まとめる");
	private final JCheckBox orderByDeffenceCheck = new JCheckBox("防御順");
	private final JCheckBox plusOneFastCheck = new JCheckBox("+1高速");
	/**
	 * Its value, 0 or 1, becomes session.searchCharmCSVLevel. It is placed on screen only when the
	 * resource has charms, but storeSession still reads it.
	 */
	private final JComboBox<MyComboBoxElement> charmTableCombo = new JComboBox<MyComboBoxElement>(new MyComboBoxElement[] {
			new MyComboBoxElement("お守り表なし", 0), new MyComboBoxElement("お守り表あり", 1)});
	private final JCheckBox charmMatomeCheck = new JCheckBox("お守りまとめ");
	private final JCheckBox fukugoCheck = new JCheckBox("複合");

	// 結果
	final DefaultListModel<PSArmorSet> resultModel = new DefaultListModel<PSArmorSet>();
	private final JList<PSArmorSet> resultList = new JList<PSArmorSet>(resultModel);
	private final JTabbedPane tabs = new JTabbedPane();
	private final JTextArea detailArea = new JTextArea(8, 30);
	private final JScrollPane detailScroll = new JScrollPane(detailArea);
	// チェックページ
	private final JPanel checkPanel = new JPanel();
	/**
	 * Rebuilt by showCheckPage with one combo per listed item; doSearchWithItems reads every one
	 * of them.
	 */
	final List<MyComboBoxForUsableCount> checkCombos = new ArrayList<MyComboBoxForUsableCount>();
	// +1
	final JPanel plusOnePanel = new JPanel(new GridLayout(0, 1));
	private final JPanel plusOnePage = new JPanel(new BorderLayout());
	private final JScrollPane plusOneScroll = new JScrollPane(plusOnePage);
	// マイセット
	private final List<PSArmorSet> mysetAll = new ArrayList<PSArmorSet>();
	final DefaultListModel<PSArmorSet> mysetModel = new DefaultListModel<PSArmorSet>();
	final JList<PSArmorSet> mysetList = new JList<PSArmorSet>(mysetModel);
	private final JTextField mysetFilter = new JTextField(20);
	/**
	 * The last detail choice for each list, reused by applyStyle when it rebuilds the renderers
	 * after a theme change.
	 */
	private boolean mysetDetail = true;
	private boolean resultDetail = true;

	public PSFrame(PSSession session) {
		super(Repository.getResource().nameOfGame() + " " + Engine.VERSION);
		this.session = session;
		// An engine exists before any search so that showCheckPage at construction and doPlusOne
		// always have one to read.
		this.engine = new Engine(session, session.items);
		this.progress = new ProgressDialog(this, "検索中");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setJMenuBar(createMenuBar());
		// Window listeners run before the EXIT_ON_CLOSE default operation, so the config is
		// written before the JVM exits.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				saveConfig();
			}
		});

		JPanel conditions = new JPanel(new BorderLayout());
		conditions.add(createSkillPanel(), BorderLayout.CENTER);
		conditions.add(createOptionPanel(), BorderLayout.SOUTH);

		JButton addMysetButton = new JButton("マイセットに追加");
		addMysetButton.addActionListener(e -> addToMyset(resultList.getSelectedValuesList()));
		JPanel resultPage = new JPanel(new BorderLayout());
		resultPage.add(new JScrollPane(resultList), BorderLayout.CENTER);
		resultPage.add(addMysetButton, BorderLayout.SOUTH);
		tabs.addTab("検索結果", resultPage);
		JButton ownedButton = new JButton("所持品で検索");
		ownedButton.addActionListener(e -> doSearchWithItems());
		JPanel checkPage = new JPanel(new BorderLayout());
		checkPage.add(ownedButton, BorderLayout.NORTH);
		// The check panel needs a layout before showCheckPage fills it two lines below.
		checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.Y_AXIS));
		checkPage.add(new JScrollPane(checkPanel), BorderLayout.CENTER);
		tabs.addTab("チェック", checkPage);
		showCheckPage(engine.listForCheck);
		plusOnePage.add(plusOnePanel, BorderLayout.NORTH);
		tabs.addTab("+1", plusOneScroll);
		tabs.addTab("マイセット", createMysetPage());
		loadMyset();
		detailArea.setEditable(false);
		detailScroll.setBorder(BorderFactory.createTitledBorder("アイテム詳細"));

		// A resize weight of 0.8 gives four fifths of any extra width to the tabs and the rest to
		// the detail pane.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, detailScroll);
		split.setResizeWeight(0.8);
		getContentPane().add(conditions, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		// Called last, after every combo and list exists, so that it has controls to fill.
		loadSession();
		setSize(1000, 700);
		setLocationRelativeTo(null);
	}

	private JMenuBar createMenuBar() {
		JMenu fileMenu = new JMenu("ファイル");
		JMenuItem charmItem = new JMenuItem("お守りを読み込む...");
		// Loading a charm file is only possible when the game resource has charms; otherwise the
		// item stays greyed out.
		charmItem.setEnabled(Repository.getResource().existCharm());
		charmItem.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(new File("."));
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				loadCharmFile(chooser.getSelectedFile().getPath());
			}
		});
		fileMenu.add(charmItem);
		JMenuBar bar = new JMenuBar();
		bar.add(fileMenu);
		bar.add(createViewMenu());
		JMenu helpMenu = new JMenu("ヘルプ");
		JMenuItem creditItem = new JMenuItem("クレジット");
		creditItem.addActionListener(e -> new CreditDialog(this, true).setVisible(true));
		helpMenu.add(creditItem);
		bar.add(helpMenu);
		return bar;
	}

	/**
	 * 表示メニュー：テーマ、フォント、文字サイズ、色付きラベル、スキル詳細
	 */
	private JMenu createViewMenu() {
		PSConfig config = Repository.getConfig();
		JMenu menu = new JMenu("表示");
		List<String> themes = List.of(ThemeManager.THEME_NAMES);
		// A saved theme number outside the list falls back to the first name. For example, 5 with
		// three names selects Ocean, while config.themeNumber itself stays unchanged until a theme
		// is picked.
		int theme = (config.themeNumber >= 0 && config.themeNumber < themes.size()) ? config.themeNumber : 0;
		JMenu themeMenu = radioMenu("テーマ", themes, themes.get(theme),
				name -> config.themeNumber = themes.indexOf(name));
		JMenu fontMenu = radioMenu("フォント", List.of("Dialog", "SansSerif", "Serif", "Monospaced"), config.fontName,
				name -> config.fontName = name);
		// The match is by string, so a saved size such as 13 that is not in the list leaves no
		// size item checked. A font name not in the list is treated the same way.
		JMenu sizeMenu = radioMenu("文字サイズ", List.of("10", "12", "14", "16", "18", "20"), String.valueOf(config.fontSize),
				size -> config.fontSize = Integer.parseInt(size));
		JCheckBoxMenuItem colorItem = new JCheckBoxMenuItem("色付きラベル", config.themeLabelColorful);
		colorItem.addActionListener(e -> {
			config.themeLabelColorful = colorItem.isSelected();
			applyStyle();
		});
		// Starts checked to match the initial true of resultDetail and mysetDetail; the choice is
		// not stored in the config.
		JCheckBoxMenuItem detailItem = new JCheckBoxMenuItem("スキル詳細", true);
		detailItem.addActionListener(e -> {
			doStyleResultList(detailItem.isSelected());
			doStyleMysetList(detailItem.isSelected(), mysetFilter.getText());
		});
		menu.add(themeMenu);
		menu.add(fontMenu);
		menu.add(sizeMenu);
		menu.add(colorItem);
		menu.add(detailItem);
		return menu;
	}

	/**
	 * 一つを選ぶメニュー。選ぶと action を呼んで表示に当てる
	 */
	private JMenu radioMenu(String title, List<String> labels, String selected, java.util.function.Consumer<String> action) {
		JMenu menu = new JMenu(title);
		ButtonGroup group = new ButtonGroup();
		for (String label : labels) {
			// A null selected value checks no item, because label.equals(null) is false.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, label.equals(selected));
			item.addActionListener(e -> {
				action.accept(label);
				applyStyle();
			});
			group.add(item);
			menu.add(item);
		}
		return menu;
	}

	/**
	 * 設定のテーマ・フォント・色付きラベルを画面に当てる
	 */
	private void applyStyle() {
		PSConfig config = Repository.getConfig();
		// The theme goes first because it installs a new look and feel. The font is applied after
		// it, and updateUITree then restyles the open windows. The check page is rebuilt because
		// addCheckSection reads themeLabelColorful only when it creates the combos.
		ThemeManager.setMetalTheme(config.themeNumber);
		ThemeManager.setFont(config.fontName, config.fontStyle, config.fontSize);
		ThemeManager.updateUITree();
		doStyleResultList(resultDetail);
		doStyleMysetList(mysetDetail, mysetFilter.getText());
		showCheckPage(engine.listForCheck);
	}

	/**
	 * 検索条件と表示の設定を設定ファイルに書く
	 */
	void saveConfig() {
		// Copies the on-screen conditions into the session before the config is written. A failed
		// write is only printed.
		storeSession();
		try {
			Repository.getConfig().save(Repository.getResource().getConfigFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ユーザーのお守りCSVを読み、基本のお守りを置き換える。読めなかった行は知らせる。
	 */
	void loadCharmFile(String path) {
		try {
			List<PSItem> charms = Repository.getResource().readCharmCSV(path);
			// The loaded charms replace the base charm list rather than merging with it. An
			// IOException from readCharmCSV leaves the old list untouched, because clearing
			// happens only after the read returns.
			Repository.getBaseItems().listCharm.clear();
			Repository.getBaseItems().listCharm.addAll(charms);
			String message = charms.size() + "個のお守りを読み込みました。";
			// The skipped-line messages come from MHP3DataIO after the read and are appended one
			// per line under the count.
			List<String> errors = MHP3DataIO.getCharmErrors();
			if (!errors.isEmpty()) message += "\n読めない行を飛ばしました:\n" + String.join("\n", errors);
			JOptionPane.showMessageDialog(this, message, "お守り", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "お守りを読めません: " + e.getMessage(), "お守り", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static JComboBox<MyComboBoxElement> numberCombo(int min, int max) {
		JComboBox<MyComboBoxElement> combo = new JComboBox<MyComboBoxElement>();
		for (int i = min; i <= max; i++) combo.addItem(new MyComboBoxElement(String.valueOf(i), i));
		return combo;
	}

	private JPanel createSkillPanel() {
		SkillCategories categories = Repository.getSkillCategories();
		for (String name : categories.listCategoryNames()) {
			// Categories with no skill points are left out of the combo.
			if (!categories.listPointByCategory(name).isEmpty()) categoryCombo.addItem(name);
		}
		categoryCombo.addActionListener(e -> updatePointCombo());
		// The first addItem above already selected a category, but before the listener existed, so
		// the point combo is filled here once by hand.
		updatePointCombo();
		JButton addButton = new JButton("追加");
		addButton.addActionListener(e -> addSkill((SkillPoint) pointCombo.getSelectedItem()));
		JButton removeButton = new JButton("削除");
		// Works on getSelectedValuesList, a separate list, so removing from the model while
		// looping is fine.
		removeButton.addActionListener(e -> {
			for (SkillPoint p : skillList.getSelectedValuesList()) skillModel.removeElement(p);
		});
		JButton clearButton = new JButton("クリア");
		clearButton.addActionListener(e -> skillModel.clear());

		JPanel select = new JPanel(new FlowLayout(FlowLayout.LEFT));
		select.add(new JLabel("カテゴリ"));
		select.add(categoryCombo);
		select.add(new JLabel("スキル"));
		select.add(pointCombo);
		select.add(addButton);
		select.add(removeButton);
		select.add(clearButton);
		skillList.setVisibleRowCount(3);
		skillList.setFixedCellHeight(20);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder("検索スキル"));
		panel.add(select, BorderLayout.NORTH);
		panel.add(new JScrollPane(skillList), BorderLayout.CENTER);
		return panel;
	}

	private void updatePointCombo() {
		pointCombo.removeAllItems();
		Object category = categoryCombo.getSelectedItem();
		// With an empty category combo the point combo stays empty, and the add button then passes
		// null, which addSkill ignores.
		if (category == null) return;
		for (SkillPoint p : Repository.getSkillCategories().listPointByCategory((String) category)) {
			pointCombo.addItem(p);
		}
	}

	/**
	 * 検索スキルに加える。同じ系統のスキルは置き換える。
	 */
	void addSkill(SkillPoint point) {
		if (point == null) return;
		// Same kind means replace in place. For example, with kinds A, B, C listed, adding another
		// point of B overwrites index 1 and keeps the order, instead of appending a fourth row.
		for (int i = 0; i < skillModel.size(); i++) {
			if (skillModel.get(i).skillKind == point.skillKind) {
				skillModel.set(i, point);
				return;
			}
		}
		skillModel.addElement(point);
	}

	private JPanel createOptionPanel() {
		JButton searchButton = new JButton("検索");
		searchButton.addActionListener(e -> doSearch(false));
		JButton plusOneButton = new JButton("+1");
		plusOneButton.addActionListener(e -> doPlusOne());
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(new JLabel("HR"));
		panel.add(hunterRankCombo);
		panel.add(new JLabel("村"));
		panel.add(townRankCombo);
		panel.add(new JLabel("性別"));
		panel.add(genderCombo);
		panel.add(new JLabel("タイプ"));
		panel.add(hunterTypeCombo);
		panel.add(new JLabel("武器スロット"));
		panel.add(weaponSlotCombo);
		panel.add(new JLabel("最大件数"));
		panel.add(maxCountField);
		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
		options.add(matomeCheck);
		options.add(orderByDeffenceCheck);
		options.add(plusOneFastCheck);
		// The charm and combined options appear only when the resource supports them. Their hidden
		// controls are still read by storeSession.
		if (Repository.getResource().existCharm()) {
			options.add(charmTableCombo);
			options.add(charmMatomeCheck);
		}
		if (Repository.getResource().existFukugo()) {
			options.add(fukugoCheck);
		}
		options.add(searchButton);
		options.add(plusOneButton);
		JPanel rows = new JPanel(new GridLayout(2, 1));
		rows.add(panel);
		rows.add(options);
		return rows;
	}

	/**
	 * セッションの条件を画面に移す
	 */
	private void loadSession() {
		MyComboBoxUtil.setComboSelectedInt(hunterRankCombo, session.searchHunterRank);
		MyComboBoxUtil.setComboSelectedInt(townRankCombo, session.searchTownRank);
		MyComboBoxUtil.setComboSelectedInt(genderCombo, session.searchGenderType);
		MyComboBoxUtil.setComboSelectedInt(hunterTypeCombo, session.searchHunterType);
		MyComboBoxUtil.setComboSelectedInt(weaponSlotCombo, session.searchWeaponSlotCount);
		maxCountField.setText(String.valueOf(session.searchMaxCount));
		matomeCheck.setSelected(session.searchMatome);
		orderByDeffenceCheck.setSelected(session.searchOrderByDeffence);
		plusOneFastCheck.setSelected(session.searchPlusOneFast);
		MyComboBoxUtil.setComboSelectedInt(charmTableCombo, session.searchCharmCSVLevel);
		charmMatomeCheck.setSelected(session.searchCharmMatome);
		fukugoCheck.setSelected(session.searchFukugo);
		skillModel.clear();
		SkillSet skills = session.searchSkills;
		for (int i = 0; i < skills.size(); i++) {
			// Each saved skill is mapped to its named point from the categories; a skill with no
			// match is dropped from the list.
			SkillPoint p = Repository.getSkillCategories().getMatchSkillPoint(new SkillPoint(skills.kind(i), skills.point(i), skills.positive(i)));
			if (p != null) skillModel.addElement(p);
		}
	}

	/**
	 * 画面の条件をセッションに移す
	 */
	void storeSession() {
		// The second argument passes the session's current value along with each combo.
		session.searchHunterRank = MyComboBoxUtil.getComboSelectedInt(hunterRankCombo, session.searchHunterRank);
		session.searchTownRank = MyComboBoxUtil.getComboSelectedInt(townRankCombo, session.searchTownRank);
		session.searchGenderType = MyComboBoxUtil.getComboSelectedInt(genderCombo, session.searchGenderType);
		session.searchHunterType = MyComboBoxUtil.getComboSelectedInt(hunterTypeCombo, session.searchHunterType);
		session.searchWeaponSlotCount = MyComboBoxUtil.getComboSelectedInt(weaponSlotCombo, session.searchWeaponSlotCount);
		try {
			// An unreadable max count keeps the old session value and puts it back into the field,
			// so "abc" turns back into the previous number.
			session.searchMaxCount = Long.parseLong(maxCountField.getText().trim());
		} catch (NumberFormatException e) {
			maxCountField.setText(String.valueOf(session.searchMaxCount));
		}
		session.searchMatome = matomeCheck.isSelected();
		session.searchOrderByDeffence = orderByDeffenceCheck.isSelected();
		session.searchPlusOneFast = plusOneFastCheck.isSelected();
		session.searchCharmCSVLevel = MyComboBoxUtil.getComboSelectedInt(charmTableCombo, 0);
		session.searchCharmMatome = charmMatomeCheck.isSelected();
		session.searchFukugo = fukugoCheck.isSelected();
		// The skill set is rebuilt from scratch, so skills removed from the list vanish from the
		// session too.
		SkillSet skills = new SkillSet();
		for (int i = 0; i < skillModel.size(); i++) {
			SkillPoint p = skillModel.get(i);
			skills.set(p.skillKind, p.skillPoint, p.positiveRange);
		}
		session.searchSkills = skills;
	}

	/**
	 * 検索を別スレッドで実行し、終わったら結果とチェックページを出す
	 * @param withItems 所持品（チェックページの使用可能数）で検索する
	 */
	void doSearch(boolean withItems) {
		storeSession();
		// Set before makeCopy so that the copy the engine searches carries the flag.
		session.searchWithUsableStatus = withItems;
		PSSession search = session.makeCopy();
		final Engine newEngine = new Engine(search, search.items);
		// The field is swapped on the Swing thread before the worker starts, and the old results
		// and +1 buttons are cleared so nothing from the earlier search remains visible.
		engine = newEngine;
		resultModel.clear();
		clearPlusOne();
		// Any Throwable from the engine is printed, and the finally block closes the progress
		// dialog either way. The invokeLater block still runs afterwards and shows whatever lists
		// the engine holds.
		new Thread(() -> {
			try {
				newEngine.clearViewCount(true);
				newEngine.pageActionScan(this, progress);
				newEngine.pagePrepareCheck();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				progress.finishProgress();
			}
			SwingUtilities.invokeLater(() -> {
				showCheckPage(newEngine.listForCheck);
				// tellEmpty is false when +1 fast was on. In that case the +1 tab is selected
				// instead of the results tab, and no message appears for an empty result.
				showResult(newEngine.listResultSearch, !search.searchPlusOneFast);
			});
		}).start();
	}

	/**
	 * チェックページの使用可能数で検索する。装飾品はすべて、防具は一覧にあるものだけが対象。
	 */
	void doSearchWithItems() {
		// Every combo is read, armor and decorations alike. The map is keyed by PSItem, so each
		// item keeps one count.
		Map<PSItem, Integer> counts = new HashMap<PSItem, Integer>();
		for (MyComboBoxForUsableCount combo : checkCombos) {
			counts.put(combo.item, combo.getValue());
		}
		// Stored on the live session before doSearch copies it. addCheckSection also reads it back
		// as the starting values, so a rebuilt check page keeps what the user chose.
		session.items.searchUsableCount = counts;
		doSearch(true);
	}

	/**
	 * 検索結果に登場した部位と、すべての装飾品を使用可能数のコンボで並べる
	 */
	private void showCheckPage(PSItemList found) {
		checkPanel.removeAll();
		checkCombos.clear();
		// The six lists are in the order of PSItem.TYPE_NAMES, so index i gets the section title
		// of type i.
		List<List<PSWrap>> lists = List.of(found.listEquipHead, found.listEquipBody, found.listEquipArm,
				found.listEquipWeist, found.listEquipLeg, found.listCharm);
		for (int i = 0; i < lists.size(); i++) {
			// Armor and charms start at a count of 1. Decorations start at Integer.MAX_VALUE,
			// which stands for no limit.
			addCheckSection(PSItem.TYPE_NAMES.get(i), realItems(lists.get(i)), 1);
		}
		addCheckSection("装飾品", Repository.getBaseItems().listDecoration, Integer.MAX_VALUE);
		checkPanel.revalidate();
		checkPanel.repaint();
	}

	/**
	 * まとめた部位は中の実アイテムにする
	 */
	static Collection<PSItem> realItems(List<PSWrap> wraps) {
		// The LinkedHashSet drops items that appear in several wraps and keeps the order of first
		// appearance.
		LinkedHashSet<PSItem> items = new LinkedHashSet<PSItem>();
		for (PSWrap wrap : wraps) {
			List<PSWrap> members = new ArrayList<PSWrap>(wrap.sameArmors);
			// The wrap itself goes first, followed by its same-armor members, its virtual list and
			// its charm group.
			members.add(0, wrap);
			if (wrap.virtualList != null) members.addAll(wrap.virtualList);
			if (wrap.charmGroup != null) members.addAll(wrap.charmGroup);
			for (PSWrap member : members) {
				// Virtual entries are left out, so a grouped charm, whose own item is virtual,
				// contributes only the real charms in its charmGroup.
				if (!member.item.isVirtual) items.add(member.item);
			}
		}
		return items;
	}

	private void addCheckSection(String title, Collection<PSItem> items, int defaultValue) {
		JPanel section = new JPanel(new GridLayout(0, 3));
		section.setBorder(BorderFactory.createTitledBorder(title));
		Map<PSItem, Integer> last = session.items.searchUsableCount;
		for (PSItem item : items) {
			// A count saved from the last search wins over the default, and no saved map means
			// every combo starts at the default.
			Integer value = (last == null) ? null : last.get(item);
			MyComboBoxForUsableCount combo = new MyComboBoxForUsableCount(this, item, value != null ? value : defaultValue);
			if (Repository.getConfig().themeLabelColorful) {
				combo.setLabelForeground(Repository.getResource().getArmorColor(item));
			}
			checkCombos.add(combo);
			section.add(combo);
		}
		checkPanel.add(section);
	}

	private void showResult(List<PSArmorSet> result, boolean tellEmpty) {
		resultModel.clear();
		for (PSArmorSet set : result) resultModel.addElement(set);
		// The results tab has index 0, the first tab added.
		tabs.setSelectedIndex(tellEmpty ? 0 : tabs.indexOfComponent(plusOneScroll));
		if (result.isEmpty() && tellEmpty) {
			JOptionPane.showMessageDialog(this, "条件を満たす組み合わせはありませんでした。", "検索結果", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public Engine getEngine() {
		return engine;
	}

	public void doStyleResultList(boolean useSkillDetail) {
		resultDetail = useSkillDetail;
		resultList.setCellRenderer(new MyListCellArmorSet(useSkillDetail));
		// -1 lets each row take the renderer's preferred height, which changes when skill detail
		// is switched on or off.
		resultList.setFixedCellHeight(-1);
		resultList.revalidate();
		resultList.repaint();
	}

	private JPanel createMysetPage() {
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterPanel.add(new JLabel("絞り込み"));
		filterPanel.add(mysetFilter);
		mysetFilter.addActionListener(e -> doStyleMysetList(mysetDetail, mysetFilter.getText()));
		JButton removeButton = new JButton("削除");
		removeButton.addActionListener(e -> removeFromMyset(mysetList.getSelectedValuesList()));
		JPanel page = new JPanel(new BorderLayout());
		page.add(filterPanel, BorderLayout.NORTH);
		page.add(new JScrollPane(mysetList), BorderLayout.CENTER);
		page.add(removeButton, BorderLayout.SOUTH);
		return page;
	}

	void addToMyset(List<PSArmorSet> sets) {
		for (PSArmorSet set : sets) {
			// Sets already present are not added twice. Every change rewrites the whole file and
			// refreshes the list.
			if (!mysetAll.contains(set)) mysetAll.add(set);
		}
		saveMyset();
	}

	void removeFromMyset(List<PSArmorSet> sets) {
		mysetAll.removeAll(sets);
		saveMyset();
	}

	/**
	 * マイセットを一行一組で書く: 部位名（カンマ区切り）|武器スロット|検索スキル
	 */
	private void saveMyset() {
		// The file is rewritten from mysetAll in UTF-8 each time, so its order is the insertion
		// order.
		try (PrintWriter out = new PrintWriter(Repository.getResource().getMysetFile(), StandardCharsets.UTF_8)) {
			for (PSArmorSet set : mysetAll) {
				// For example, a line reads "head,body,arm,waist,leg,charm|2|skills": the set's
				// text, then weaponSlotCount, then the search skills in canonical form.
				out.println(set + "|" + set.weaponSlotCount + "|" + set.session.searchSkills.canonicalString());
			}
		} catch (IOException e) {
			// On a failed write only a message is shown; the list below is still refreshed from
			// memory.
			JOptionPane.showMessageDialog(this, "マイセットを保存できません: " + e.getMessage());
		}
		doStyleMysetList(mysetDetail, mysetFilter.getText());
	}

	private void loadMyset() {
		File file = new File(Repository.getResource().getMysetFile());
		// A missing file just means an empty my-set list.
		if (!file.exists()) return;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				PSArmorSet set = parseMyset(line);
				// Lines that parseMyset rejects are skipped without notice.
				if (set != null) mysetAll.add(set);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "マイセットを読めません: " + e.getMessage());
		}
		doStyleMysetList(mysetDetail, "");
	}

	/**
	 * マイセットの一行を組み合わせに戻す。データに無い部位やスキルがあればnull
	 */
	static PSArmorSet parseMyset(String line) {
		// The -1 limit keeps trailing empty fields, so a line ending in "|" still has three
		// columns, with an empty skill list.
		String[] cols = line.split("\\|", -1);
		if (cols.length != 3) return null;
		PSArmorSet set = new PSArmorSet();
		String[] names = cols[0].split(",");
		// A part's position in the comma list is its item type, and it is passed to findPart as
		// such.
		for (int type = 0; type < names.length; type++) {
			PSWrap wrap = findPart(type, names[type]);
			if (wrap == null) return null;
			set.listItems.add(wrap);
		}
		set.session = new PSSession();
		try {
			// The slot count goes both into the set and into its own session.
			set.weaponSlotCount = set.session.searchWeaponSlotCount = Integer.parseInt(cols[1]);
			for (String skill : cols[2].split(",")) {
				// An empty skill column splits into one empty string, which is skipped.
				if (skill.isEmpty()) continue;
				String[] kv = skill.split("=");
				// A trailing "-" marks a negative range. For example, "X=10-" gives kind X, 10
				// points and positive false, while "X=10" gives positive true.
				boolean positive = !kv[1].endsWith("-");
				SkillKind kind = Repository.getSkillCategories().findKindByName(kv[0]);
				if (kind == null) return null;
				set.session.searchSkills.set(kind, Integer.parseInt(positive ? kv[1] : kv[1].substring(0, kv[1].length() - 1)), positive);
			}
		} catch (RuntimeException e) {
			return null;
		}
		// targetSkills and the session share the same SkillSet object.
		set.targetSkills = set.session.searchSkills;
		return set;
	}

	private static PSWrap findPart(int type, String name) {
		// Real items of that type are searched first, each match wrapped in a new PSWrap.
		for (PSItem item : Repository.getBaseItems().listOfType(type)) {
			if (item.name.equals(name)) return new PSWrap(item);
		}
		// Virtual wraps for slot values -2 to 3 are tried next, so a saved set that used a
		// placeholder part can still be rebuilt.
		for (int slot = -2; slot <= 3; slot++) {
			PSWrap wrap = PSWrap.getVirtualWrap(type, slot);
			if (wrap.item.name.equals(name)) return wrap;
		}
		return null;
	}

	/**
	 * マイセットの表示を変え、文字列に filter を含む組み合わせだけを出す
	 */
	public void doStyleMysetList(boolean useSkillDetail, String filter) {
		mysetDetail = useSkillDetail;
		mysetList.setCellRenderer(new MyListCellArmorSet(useSkillDetail));
		mysetModel.clear();
		for (PSArmorSet set : mysetAll) {
			// The filter is a substring match on mysetText. An empty filter shows every set,
			// because contains("") is always true.
			if (mysetText(set).contains(filter)) mysetModel.addElement(set);
		}
	}

	private static String mysetText(PSArmorSet set) {
		// Includes the set's skill names, so the filter can match a skill as well as a part name.
		return set + " " + MyPanelForArmorSet2.getSetSkills(set).getNamedSkillNameForDisplay();
	}

	/**
	 * 最後の検索結果に +1 できるスキルを探す
	 */
	void doPlusOne() {
		// Runs on the engine of the latest search, and its old buttons are cleared first.
		clearPlusOne();
		engine.findPlusOne(this, progress);
	}

	private void clearPlusOne() {
		plusOnePanel.removeAll();
		plusOnePanel.revalidate();
		plusOnePanel.repaint();
	}

	/**
	 * +1 パネルにスキルの組み合わせのボタンを加える（どのスレッドから呼んでもよい）。
	 * 選ぶとその組み合わせが検索スキルになる。
	 */
	public void addSkillButtonToPlusOne(ButtonGroup group, SkillSet skills, int count, String text) {
		SwingUtilities.invokeLater(() -> {
			// For example, skills A and B with count 3 and empty text make the label "A, B (3)". A
			// count of 0 or less leaves out the parentheses.
			String label = String.join(", ", skills.getNamedSkillNameForSearch()) + (count > 0 ? " (" + count + ")" : "") + text;
			JToggleButton button = new JToggleButton(label);
			button.setHorizontalAlignment(JToggleButton.LEFT);
			button.addActionListener(e -> setWantedSkills(skills));
			// The group makes the toggle buttons of one +1 run exclusive, so only one combination
			// is chosen at a time.
			group.add(button);
			plusOnePanel.add(button);
			plusOnePanel.revalidate();
			tabs.setSelectedComponent(plusOneScroll);
		});
	}

	/**
	 * 検索スキルを skills に置き換える
	 */
	void setWantedSkills(SkillSet skills) {
		skillModel.clear();
		for (int i = 0; i < skills.size(); i++) {
			SkillPoint point = new SkillPoint(skills.kind(i), skills.point(i), skills.positive(i));
			SkillPoint named = Repository.getSkillCategories().getMatchSkillPoint(point);
			// The named point is used only if its sign agrees. Otherwise the raw point stays, and
			// SkillPoint.toString shows it as the kind name plus points.
			if (named != null && named.positiveRange == point.positiveRange) {
				point = named;
			}
			skillModel.addElement(point);
		}
	}

	/**
	 * アイテム詳細欄に表示する
	 */
	public void doPrintTextArea(String text, String title) {
		SwingUtilities.invokeLater(() -> {
			detailScroll.setBorder(BorderFactory.createTitledBorder(title));
			detailArea.setText(text);
			// Moving the caret to 0 scrolls the area back to the top for each new text.
			detailArea.setCaretPosition(0);
		});
	}
}
