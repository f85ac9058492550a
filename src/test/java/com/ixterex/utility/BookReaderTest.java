/*
 * Checks the book reader against files that BookWriter writes into a temporary folder.
 * SydWrapper's shared instance opens them and answers chapter, study-goal, word, conversation,
 * short-talk and explanation lookups, as well as styles, pictures and the frame table. Because
 * that instance is shared, several tests open a second book and check that nothing of the first
 * remains. Lower-level tests cover SyItem's validity rules and text decoding, the tree SyWordBook
 * builds from child counts, BMP headers made from raw DIB data, MebookHeader's data offset and
 * FileUtility's path helpers.
 */
package com.ixterex.utility;

import static com.ixterex.utility.BookWriter.leaf;
import static com.ixterex.utility.BookWriter.node;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One instance serves every test, so each test opens its own file before reading.
	 */
	private final SydWrapper syd = SydWrapper.getSharedInstance();

	/**
	 * Each call writes a new file, so two samples written in one test do not overwrite each other.
	 */
	private String sample(int mode) throws Exception {
		File f = tmp.newFile();
		BookWriter.writeSample(f, mode);
		return f.getPath();
	}

	private String write(BookWriter.Node root, int chapters, int mode) throws Exception {
		File f = tmp.newFile();
		BookWriter.write(f, root, chapters, mode);
		return f.getPath();
	}

	private String text(SyTreeNode<SyItem> leaf) {
		return syd.getTopicData(leaf);
	}

	@Test
	public void writtenBookGivesItsContent() throws Exception {
		assertTrue(syd.openSydFile(sample(0)));
		assertTrue(syd.isSydOpened());
		assertEquals(Arrays.asList("Lesson 1", "Lesson 2"), syd.getArrayOfChapterNames());
		// Chapter index 1 is the second lesson; its TINFO text is what getChapterInfoData returns.
		SyTreeNode<SyItem> ch = syd.findChapterNodeWithIndex(1);
		assertEquals(Arrays.asList("This and that", "Whose is it"), syd.getArrayOfStudyGoals(ch));
		assertEquals("wavetime=0:05:0-0:10:0", syd.getChapterInfoData(1));
		// Name lookups ignore case, so "whose is it" finds "Whose is it".
		assertTrue(text(syd.findStudyGoal("whose is it", ch)).contains("だれの かさですか。"));

		SyTreeNode<SyItem> voc = syd.findVocNode(ch);
		assertEquals(Arrays.asList("ほん", "かさ", "これ", "だれ"), syd.getArrayOfVocs(voc));
		assertTrue(text(syd.findVocLeaf("かさ", voc)).contains("<kanzi>傘</kanzi>"));
		SyTreeNode<SyItem> dlg = syd.findConversationNode(ch);
		assertEquals(Arrays.asList("At the shop", "A lost umbrella"), syd.getArrayOfConversations(dlg));
		assertTrue(text(syd.findConversationLeaf("a lost umbrella", dlg)).contains("わたしのです。"));
		SyTreeNode<SyItem> st = syd.findShortTalkNode(ch);
		assertEquals(Arrays.asList("My book", "The umbrella"), syd.getArrayOfShortTalks(st));
		assertTrue(text(syd.findShortTalkLeaf("My book", st)).contains("わたしの ほんです。"));
		SyTreeNode<SyItem> ex = syd.findExplainNode(ch);
		assertEquals(Arrays.asList("kore and sore", "no for owners"), syd.getArrayOfExplains(ex));
		assertTrue(text(syd.findExplainLeaf("no for owners", ex)).contains("A's B"));
		// An unknown name gives null rather than an exception.
		assertNull(syd.findVocLeaf("missing", voc));

		assertTrue(syd.getCssStyleData().contains(".trl{color:#0055a0;}"));
		// The sample picture is an 8 by 8 JPEG; it can be fetched a second time, and an unknown ID
		// gives null.
		Bitmap pic = syd.getPictureImage("pic1");
		assertEquals(8, pic.getWidth());
		assertEquals(8, pic.getHeight());
		assertNotNull(syd.getPictureImage("pic1"));
		assertNull(syd.getPictureImage("nope"));
		// The table is read as little-endian ints from the FRMTBL leaf, here 0, 50 and 100.
		assertArrayEquals(new int[] {0, 50, 100}, syd.getFrameTableArray());
	}

	@Test
	public void refusesNonBookAndReadsEncodedBook() throws Exception {
		// Encode mode 1 flips bit 7 of every leaf byte, so an equal result shows the reader undoes
		// it.
		String plain = all(sample(0));
		assertEquals(plain, all(sample(1)));

		File bad = tmp.newFile();
		byte[] b = Files.readAllBytes(new File(sample(0)).toPath());
		// Replacing the first byte breaks the "SY" mark, so the open fails and the wrapper reports
		// no book and no chapter list.
		b[0] = 'X';
		Files.write(bad.toPath(), b);
		assertFalse(syd.openSydFile(bad.getPath()));
		assertFalse(syd.isSydOpened());
		assertNull(syd.getArrayOfChapterNames());
		assertFalse(syd.openSydFile(new File(tmp.getRoot(), "none.syd").getPath()));
	}

	@Test
	public void styleTerminatorBecomesSpaceAndLastCharacterStays() throws Exception {
		// A style sheet ending in a NUL comes back with a space in its place; without one, the
		// last character is kept.
		assertTrue(syd.openSydFile(write(node("R", leaf("STYLES", "a{}"), node("C")), 1, 0)));
		assertEquals("a{}", syd.getCssStyleData());
		assertTrue(syd.openSydFile(write(node("R", leaf("STYLES", "a{}\0"), node("C")), 1, 0)));
		assertEquals("a{} ", syd.getCssStyleData());
	}

	@Test
	public void nothingOfThePreviousBookIsSeenAfterCloseOrReopen() throws Exception {
		String path = sample(0);
		assertTrue(syd.openSydFile(path));
		// Closing drops the picture and the style data.
		syd.closeSydFile();
		assertNull(syd.getPictureImage("pic1"));
		assertNull(syd.getCssStyleData());

		assertTrue(syd.openSydFile(path));
		// A failed open after a good one also leaves nothing of the good book.
		assertFalse(syd.openSydFile(new File(tmp.getRoot(), "none.syd").getPath()));
		assertNull(syd.getPictureImage("pic1"));

		assertTrue(syd.openSydFile(path));
		// A book without STYLES or FRMTBL leaves both null rather than showing the earlier book's.
		assertTrue(syd.openSydFile(write(node("R", node("C", leaf("g", "g"))), 1, 0)));
		assertNull(syd.getFrameTableArray());
		assertNull(syd.getCssStyleData());
	}

	/**
	 * Joins several reads into one string so two files can be compared in one assertion; it fails
	 * at once if the open fails.
	 */
	private String all(String path) {
		assertTrue(syd.openSydFile(path));
		SyTreeNode<SyItem> ch = syd.findChapterNodeWithIndex(0);
		SyTreeNode<SyItem> voc = syd.findVocNode(ch);
		return syd.getCssStyleData() + syd.getChapterInfoData(0) + text(syd.findStudyGoal("Asking a name", ch))
				+ text(syd.findVocLeaf("せんせい", voc)) + Arrays.toString(syd.getFrameTableArray())
				+ syd.getPictureImage("pic1").getWidth();
	}

	@Test
	public void itemRules() throws Exception {
		// Flag 4 with header size 148 is valid for item 0 and 20000; with flag 0, 20000 is refused
		// but 10000 passes; a negative item, a negative size or header size 147 is refused.
		SyItem it = new SyItem(new byte[0], 4);
		it.mHdSize = 148;
		assertTrue(SyItem.isValidate(it));
		it.mItem = 20000;
		assertTrue(SyItem.isValidate(it));
		it.mFlag = 0;
		assertFalse(SyItem.isValidate(it));
		it.mItem = 10000;
		assertTrue(SyItem.isValidate(it));
		it.mItem = -1;
		assertFalse(SyItem.isValidate(it));
		it.mItem = 0;
		it.mSize = -1;
		assertFalse(SyItem.isValidate(it));
		it.mSize = 0;
		it.mHdSize = 147;
		assertFalse(SyItem.isValidate(it));

		// Flag 4 bytes decode as UTF-16LE, the one-argument constructor decodes Big5, and an item
		// with flag 8 prints its ID.
		assertEquals("日本", new SyItem("日本".getBytes(StandardCharsets.UTF_16LE), 4).toString());
		assertEquals("中文", new SyItem("中文".getBytes("Big5")).toString());
		SyItem jpg = new SyItem(new byte[] {1, 2}, 8);
		jpg.mID = "pic";
		assertEquals("pic", jpg.toString());
	}

	@Test
	public void treeFromChildCountsAndChapterLookups() throws Exception {
		// The root has six children: the image node, an empty node, leaf x, chapter Ch, leaf y and
		// node Last; the header declares three chapters.
		assertTrue(syd.openSydFile(write(node("R",
				node("NDIMG", leaf("p", BookWriter.JPG, new byte[] {1})),
				node("Empty"),
				leaf("x", "x"),
				node("Ch", node("voc", leaf("w1", "w")), leaf("g1", "g")),
				leaf("y", "y"),
				node("Last")), 3, 0)));
		SyTreeNode<SyItem> root = syd.getWordBook().getRootNode();
		// The tree follows each item's child count, so leaves x and y sit between nodes and the
		// empty node gets no children.
		assertEquals(6, root.getNumberOfChildren());
		assertEquals(0, root.getChildren().get(1).getNumberOfChildren());
		assertEquals("x", root.getChildren().get(2).getData().mID);
		assertEquals("y", root.getChildren().get(4).getData().mID);

		// Chapters are the root's nodes other than NDIMG, in order; leaves are skipped.
		assertEquals(Arrays.asList("Empty", "Ch", "Last"), syd.getArrayOfChapterNames());
		SyTreeNode<SyItem> ch = syd.findChapterNodeWithIndex(1);
		assertEquals("Ch", ch.getData().mID);
		assertEquals(2, ch.getNumberOfChildren());
		assertEquals(Arrays.asList("w1"), syd.getArrayOfVocs(syd.findVocNode(ch)));
		assertEquals(Arrays.asList("g1"), syd.getArrayOfStudyGoals(ch));
		// Index 3 is past the three chapters; name lookups ignore case, give -1 or null for a
		// leaf, and return the same node object.
		assertNull(syd.findChapterNodeWithIndex(3));
		assertEquals(1, syd.getChapterIndex("cH"));
		assertEquals(2, syd.getChapterIndex("Last"));
		assertEquals(-1, syd.getChapterIndex("x"));
		assertSame(ch, syd.findChapterNode("CH"));
		assertNull(syd.findChapterNode("y"));
		// Ch has no TINFO leaf, so there is no chapter info.
		assertNull(syd.getChapterInfoData(1));
	}

	@Test
	public void frameTableIsClampedToItsData() throws Exception {
		// Two little-endian ints: 1, and 2 + 1 × 256 = 258.
		byte[] data = {1, 0, 0, 0, 2, 1, 0, 0};
		BookWriter.Node root = node("R", leaf("FRMTBL", BookWriter.TABLE, data), node("C", leaf("g", "g")));
		// An item field of 100 is more than the 8 data bytes, so the table stops at the data; 4
		// keeps only the first int.
		assertTrue(syd.openSydFile(itemField(write(root, 1, 0), 100)));
		assertArrayEquals(new int[] {1, 258}, syd.getFrameTableArray());
		assertTrue(syd.openSydFile(itemField(write(root, 1, 0), 4)));
		assertArrayEquals(new int[] {1}, syd.getFrameTableArray());
	}

	private static String itemField(String path, int item) throws Exception {
		byte[] b = Files.readAllBytes(new File(path).toPath());
		// ISO-8859-1 maps each byte to one char, so indexOf finds the UTF-16LE ID bytes at their
		// byte offset.
		String s = new String(b, StandardCharsets.ISO_8859_1);
		int at = s.indexOf(new String("FRMTBL".getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1));
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			// Skips the 128-byte ID, the header size int and the flag int to reach the item int,
			// written big-endian like BookWriter's fields.
			f.seek(at + 128 + 8);
			f.writeInt(item);
		}
		return path;
	}

	@Test
	public void bookDataGivesPicturesDibAsBmpAndImageCount() throws Exception {
		byte[] jpg = {(byte) 0xFF, (byte) 0xD8, 7};
		// A 24-bit DIB with no palette; the book is written in encode mode 1, so leaf decoding is
		// exercised too.
		byte[] dib = dib(24, 0);
		String path = write(node("R", node("NDIMG", leaf("j", BookWriter.JPG, jpg), leaf("d", 5, dib), node("sub")),
				node("C", leaf("g", "g"))), 1, 1);
		// The anonymous subclass supplies the item objects the book fills while loading.
		SyWordBook<SyItem> book = new SyWordBook<SyItem>(1) {
			@Override
			public SyItem getT() {
				return new SyItem();
			}
		};
		// MebookHeader's load gives the offset where the items start, which SyWordBook.load takes
		// as its position.
		assertTrue(book.load(path, new MebookHeader().load(path, 0), 0));
		SyItem j = book.getData("j", MebookData.DATA_IMG);
		assertEquals(8, j.mFlag);
		assertArrayEquals(jpg, j.mLeafData);
		SyItem d = book.getData("d", MebookData.DATA_IMG);
		// The flag 5 leaf comes back as a BMP: "BM", the rest of a 14-byte file header, then the
		// DIB unchanged.
		assertEquals(SyItem.TAG_FLAG_TYPE_BMP, d.mFlag);
		assertEquals("BM", new String(d.mLeafData, 0, 2, StandardCharsets.US_ASCII));
		assertArrayEquals(dib, Arrays.copyOfRange(d.mLeafData, 14, d.mLeafData.length));
		assertNull(book.getData("x", MebookData.DATA_IMG));
		// IMG_COUNT counts the two image leaves; the sub node is not counted.
		assertEquals(2, book.getData("", MebookData.IMG_COUNT).mItem);

		ByteBuffer h = le(BMPGenerator.encodeBMP(dib));
		// The file size at offset 2 is the 14-byte header plus the DIB, and pixels start at 54
		// when there is no palette.
		assertEquals(14 + dib.length, h.getInt(2));
		assertEquals(54, h.getInt(10));
		// An 8-bit DIB with colors 0 gets a full 256-entry palette, so pixels start at 1078; with
		// colors 2 it gets two entries and pixels start at 62.
		assertEquals(14 + 40 + 256 * 4, le(BMPGenerator.encodeBMP(dib(8, 0))).getInt(10));
		assertEquals(14 + 40 + 2 * 4, le(BMPGenerator.encodeBMP(dib(8, 2))).getInt(10));
	}

	@Test
	public void reloadingABookRebuildsItsTreeAndClosesTheFile() throws Exception {
		String path = write(node("R", node("C", leaf("g", "g"))), 1, 0);
		SyWordBook<SyItem> book = new SyWordBook<SyItem>(0) {
			@Override
			public SyItem getT() {
				return new SyItem();
			}
		};
		long at = new MebookHeader().load(path, 0);
		assertTrue(book.load(path, at, 0));
		// A second load must rebuild the tree rather than add to it, so the root still has one
		// chapter.
		assertTrue(book.load(path, at, 0));
		assertEquals(1, book.getRootNode().getNumberOfChildren());

		// Counting entries in /proc/self/fd, which exists on Linux, shows whether repeated loads
		// leave files open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			book.load(path, at, 0);
		assertTrue(new File("/proc/self/fd").list().length <= open);
	}

	private static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] dib(int bits, int colors) {
		// A 40-byte info header (width and height 2, one plane, the given bit count, no
		// compression, 16 image bytes, the given palette size) followed by 16 zero pixel bytes.
		ByteBuffer b = le(new byte[40 + 16]);
		b.putInt(40).putInt(2).putInt(2).putShort((short) 1).putShort((short) bits).putInt(0).putInt(16)
				.putInt(0).putInt(0).putInt(colors);
		return b.array();
	}

	@Test
	public void headerDataPositionAndFileNames() throws Exception {
		byte[] book = Files.readAllBytes(new File(write(node("R", node("C")), 2, 1)).toPath());
		File shifted = tmp.newFile();
		// Places the book 7 bytes into a file to check that offsets are measured from the given
		// start.
		byte[] b = new byte[7 + book.length];
		System.arraycopy(book, 0, b, 7, book.length);
		Files.write(shifted.toPath(), b);
		MebookHeader h = new MebookHeader();
		// The header is 98 fixed bytes, then 62 plus 40 per chapter; load returns that size, 240
		// for two chapters, while mDataPosition adds the 7-byte start.
		assertEquals(98 + 62 + 80, h.load(shifted.getPath(), 7));
		assertEquals(7 + 98 + 62 + 80, h.mDataPosition);
		assertEquals(2, h.mChapterCount);
		assertEquals(1, h.mEncodeMode);
		assertEquals(BookWriter.TITLE, h.mTitleName);
		assertEquals(BookWriter.SUB_ID, h.mSubID);
		// With zero chapters the header still counts one 40-byte block, matching the padding
		// BookWriter writes.
		assertEquals(98 + 62 + 40, new MebookHeader().load(write(node("R", node("C")), 0, 0), 0));

		// The extension is what follows the last dot, the pure name drops the directory and that
		// extension, and a dot in a directory name is ignored.
		assertEquals("gz", FileUtility.getExtension("/a/b/x.tar.gz"));
		assertEquals("x.tar", FileUtility.getPureFilename("/a/b/x.tar.gz"));
		assertEquals("/a/b", FileUtility.getPath("/a/b/x.tar.gz"));
		assertEquals("x", FileUtility.getPureFilename("/a/b/x"));
		assertEquals("x", FileUtility.getPureFilename("/a.b/x"));
	}
}
