package dorraria.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import dorraria.csv.PSSession;
import dorraria.csv.Repository;

/**
 * ウィンドウの検索ボタンの動き（Xvfbなどの画面が要る）
 */
class PSFrameTest {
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

	@Test
	void searchButtonListsTheSetsAndReplacesTheOldOnes() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		Repository.init();
		PSFrame[] frame = new PSFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new PSFrame(new PSSession());
			frame[0].addSkill(Repository.getSkillCategories().findPointByFixedName("攻撃力UP【小】"));
			frame[0].addSkill(Repository.getSkillCategories().findPointByFixedName("見切り+1"));
		});
		int first = searchAndWait(frame[0]);
		assertTrue(first > 0);
		assertEquals(first, searchAndWait(frame[0]));
		SwingUtilities.invokeAndWait(frame[0]::dispose);
	}
}
