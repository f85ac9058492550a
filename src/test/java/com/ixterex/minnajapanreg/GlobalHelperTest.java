/*
 * Tests the shared GlobalHelper's turning of wavetime tags into voice links and its HTML wrapper
 * with font and display options; the wrapper test first opens a sample book in the shared
 * SydWrapper.
 */
package com.ixterex.minnajapanreg;

import static org.junit.Assert.*;

import com.ixterex.utility.BookWriter;
import com.ixterex.utility.SydWrapper;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final GlobalHelper gh = GlobalHelper.getSharedInstance();

	/**
	 * The anchor parsingWaveTimeText is expected to emit for a begin and end value.
	 */
	private static String link(int begin, int end) {
		return "<a href=\"voctime://mebook/?" + begin + "#" + end
				+ "\"><img src=\"content_bt_voice01.png\" width=\"40pt\" ></a>";
	}

	@Test
	public void waveTimeTagsBecomeVoiceLinks() {
		// Worked case: 0:01:5-0:02:0 becomes 1500 to 2000 and 1:02:5-1:04:0 becomes 62500 to
		// 64000; tag content and the range-less tag vanish, a bare < stays, and the list adds the
		// first begin and last end, or 0 and 0 without tags.
		String text = "<p>A<wavetime=0:01:5-0:02:0>x</wavetime></p><b>B</b>"
				+ "<wavetime=1:02:5-1:04:0></wavetime><wavetime=1:00></wavetime>C < D";
		assertEquals(Arrays.asList("<p>A" + link(1500, 2000) + "</p><b>B</b>" + link(62500, 64000) + "C < D",
				"1500", "64000"), gh.parsingWaveTimeText(text));
		assertEquals(Arrays.asList("plain", "0", "0"), gh.parsingWaveTimeText("plain"));
	}

	@Test
	public void vocContentSections() {
		// Results are the first begin, last end, kanzi, nos and trl text; other tags are dropped,
		// and an unclosed kanzi gives an empty string.
		assertEquals(Arrays.asList("2400", "3500", "私", "\u24ea", "I, me"), gh.parsingVocContent(
				"<wavetime=0:02:4-0:02:8></wavetime><kanzi>私</kanzi><b>x</b><nos>\u24ea</nos>"
						+ "<wavetime=0:03:0-0:03:5></wavetime><trl>I, me</trl>"));
		assertEquals(Arrays.asList("0", "0", "", "2", "t"), gh.parsingVocContent("<kanzi>私<nos>2</nos><trl>t</trl>"));
	}

	@Test
	public void webTextOptionsAddRules() throws Exception {
		File f = tmp.newFile();
		BookWriter.writeSample(f, 0);
		assertTrue(SydWrapper.getSharedInstance().openSydFile(f.getPath()));
		String hideExt = ".dialogue .vocbg, .dialogue .box01{display:none;}";
		String hideTrl = ".dialogue .trl{display:none;}";

		// Line breaks are stripped from the body, and a display:none rule appears only for an
		// option passed as false.
		String all = gh.formulateWebTextWithOptions("<p>a\r\nb</p>", 120, true, true);
		assertTrue(all.startsWith("<html><head><style type=\"text/css\">body{font-size:120%;"));
		assertTrue(all.contains(".trl{color:#0055a0;}.box01{"));
		assertTrue(all.endsWith("<body><p>ab</p></body></html>"));
		assertFalse(all.contains("display:none"));

		String noExt = gh.formulateWebTextWithOptions("x", 100, false, true);
		assertTrue(noExt.contains(".dialogue .box20{display:none;} " + hideExt));
		assertFalse(noExt.contains(hideTrl));
		String noTrl = gh.formulateWebTextWithOptions("x", 100, true, false);
		assertTrue(noTrl.contains(".dialogue .box20{display:none;} " + hideTrl));
		assertFalse(noTrl.contains(hideExt));
	}
}
