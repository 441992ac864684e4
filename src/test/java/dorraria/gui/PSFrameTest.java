/*
 * Drives a real PSFrame on the Swing event thread: the search button, the +1 buttons, and the
 * myset list kept in a file across restarts. Every frame access goes through invokeAndWait, while
 * the test thread polls with short sleeps and a time limit. frameWith skips the test when there is
 * no display, so these tests need one.
 */
package dorraria.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import dorraria.Engine;
import dorraria.EngineSearchTest;
import dorraria.csv.PSSession;
import dorraria.csv.Repository;

/**
 * ウィンドウの検索ボタンの動き（Xvfbなどの画面が要る）
 */
class PSFrameTest {
	/**
	 * Clearing the result model first means a non-zero size comes from this search; the model is
	 * polled every 100 ms for up to 30 seconds, and 0 is returned on timeout.
	 */
	static int searchAndWait(PSFrame frame) throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.resultModel.clear());
		SwingUtilities.invokeAndWait(() -> frame.doSearch(false));
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int[] size = new int[1];
			SwingUtilities.invokeAndWait(() -> size[0] = frame.resultModel.size());
			if (size[0] > 0) return size[0];
			Thread.sleep(100);
		}
		return 0;
	}

	/**
	 * A failed assumption skips, not fails, the test when headless. The frame is built and given
	 * its skills on the event thread, and the one-element array carries it out of the lambda.
	 */
	static PSFrame frameWith(String... skillNames) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		Repository.init();
		PSFrame[] frame = new PSFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new PSFrame(new PSSession());
			for (String name : skillNames) frame[0].addSkill(Repository.getSkillCategories().findPointByFixedName(name));
		});
		return frame[0];
	}

	@Test
	void plusOneButtonsNameFurtherSkillsAndSelectingOneSearchesForIt() throws Exception {
		PSFrame frame = frameWith("耳栓");
		assertTrue(searchAndWait(frame) > 0);
		Engine engine = frame.getEngine();
		// The +1 search runs with a progress dialog; the test polls plusOnePanel for a button
		// whose text contains 見切り+1, and clicking it must add a second search skill.
		SwingUtilities.invokeAndWait(() -> engine.findPlusOne(frame, new dorraria.gui.progress.ProgressDialog(frame, "+1")));
		AbstractButton[] found = new AbstractButton[1];
		for (long end = System.currentTimeMillis() + 30000; found[0] == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			SwingUtilities.invokeAndWait(() -> {
				for (java.awt.Component c : frame.plusOnePanel.getComponents()) {
					if (((AbstractButton) c).getText().contains("見切り+1")) found[0] = (AbstractButton) c;
				}
			});
		}
		assertTrue(found[0] != null);
		SwingUtilities.invokeAndWait(found[0]::doClick);
		assertEquals(2, frame.skillModel.size());
		assertTrue(searchAndWait(frame) > 0);
		// Every result of the new search must show both skills.
		for (int i = 0; i < frame.resultModel.size(); i++) {
			List<String> names = EngineSearchTest.finalSkills(frame.resultModel.get(i)).getNamedSkillNameForDisplay();
			assertTrue(names.containsAll(List.of("耳栓", "見切り+1")), names.toString());
		}
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void searchButtonListsTheSetsAndReplacesTheOldOnes() throws Exception {
		PSFrame frame = frameWith("攻撃力UP【小】", "見切り+1");
		int first = searchAndWait(frame);
		assertTrue(first > 0);
		// A second search must give the same count, so the old results are replaced, not added to.
		assertEquals(first, searchAndWait(frame));
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void mysetSurvivesARestart() throws Exception {
		// The myset file is deleted so that earlier runs leave nothing behind.
		new java.io.File(Repository.getResource().getMysetFile()).delete();
		PSFrame frame = frameWith("防御力UP【小】", "体力+20");
		assertTrue(searchAndWait(frame) >= 2);
		List<dorraria.PSArmorSet> chosen = List.of(frame.resultModel.get(0), frame.resultModel.get(1));
		SwingUtilities.invokeAndWait(() -> frame.addToMyset(chosen));
		// A line naming parts that do not exist is appended to the file; after a restart only the
		// two chosen sets may be listed.
		java.nio.file.Files.writeString(java.nio.file.Path.of(Repository.getResource().getMysetFile()),
				"無い頭,無い胴,無い腕,無い腰,無い脚|0|\n", java.nio.file.StandardOpenOption.APPEND);
		PSFrame restarted = frameWith();
		assertEquals(chosen, List.of(restarted.mysetModel.toArray()));
		for (Object set : restarted.mysetModel.toArray()) {
			List<String> names = EngineSearchTest.finalSkills((dorraria.PSArmorSet) set).getNamedSkillNameForDisplay();
			assertTrue(names.containsAll(List.of("防御力UP【小】", "体力+20")), names.toString());
		}

		// Removing a set is saved too: the next restart lists only the second one.
		SwingUtilities.invokeAndWait(() -> restarted.removeFromMyset(List.of(chosen.get(0))));
		PSFrame again = frameWith();
		assertEquals(List.of(chosen.get(1)), List.of(again.mysetModel.toArray()));

		SwingUtilities.invokeAndWait(() -> again.addToMyset(chosen));
		// A part name of the first set that does not occur in the second's text is used as the
		// filter, so only the first set may remain after doStyleMysetList.
		String onlyFirst = chosen.get(0).listItems.stream().map(w -> w.item.name)
				.filter(n -> !chosen.get(1).toString().contains(n)).findFirst().orElseThrow();
		SwingUtilities.invokeAndWait(() -> again.doStyleMysetList(true, onlyFirst));
		assertEquals(List.of(chosen.get(0)), List.of(again.mysetModel.toArray()));
		for (PSFrame f : List.of(frame, restarted, again)) SwingUtilities.invokeAndWait(f::dispose);
	}
}
