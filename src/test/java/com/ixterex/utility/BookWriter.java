/*
 * Builds book files for the tests and for the sample asset. Small factory methods make a tree of
 * Node values, and sampleTree fills one with made-up lessons, styles, a frame table and a picture.
 * write streams the header and then the tree. Each node's item field holds its child count, so
 * items written in depth-first order are enough to rebuild the tree.
 */
package com.ixterex.utility;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes a book ("syd") file the way MebookHeader and SyItemInputStream read it: an ASCII header,
 * then the item tree depth first, each item a 128-byte UTF-16LE ID and five big-endian ints
 * (header size 148, flag, item, value, size) followed by its leaf data. Plain Java, no Android.
 *
 * Regenerate the sample asset from the project root:
 *   javac -d /tmp/bw src/test/java/com/ixterex/utility/BookWriter.java
 *   java -cp /tmp/bw com.ixterex.utility.BookWriter src/main/assets/minna.syd 1
 */
public final class BookWriter {
	/**
	 * Flag values: 0 marks a node, 4 UTF-16LE text, 8 a JPEG, 9 a frame table; writeItem treats
	 * any flag whose low four bits are 0 as a node.
	 */
	public static final int NODE = 0, WCHAR = 4, JPG = 8, TABLE = 9;
	/**
	 * The content ID follows "SY" to form the 12-byte mark; the title is written as UTF-16LE, the
	 * book and sub IDs as ASCII.
	 */
	public static final String CONTENT_ID = "JPCOURSE01", TITLE = "Course Sample";
	public static final String BOOK_ID = "JPCOURSESMP1", SUB_ID = "SAMPLE01";

	/**
	 * One item of the tree: data stays null for nodes, and children stays empty for leaves built
	 * by the factory methods.
	 */
	public static final class Node {
		public final String id;
		public final int flag;
		public final byte[] data;
		public final List<Node> children = new ArrayList<>();

		Node(String id, int flag, byte[] data) {
			this.id = id;
			this.flag = flag;
			this.data = data;
		}
	}

	public static Node node(String id, Node... children) {
		Node n = new Node(id, NODE, null);
		n.children.addAll(Arrays.asList(children));
		return n;
	}

	/** A UTF-16LE text leaf (flag 4). */
	public static Node leaf(String id, String text) {
		return new Node(id, WCHAR, text.getBytes(StandardCharsets.UTF_16LE));
	}

	/**
	 * A leaf with any flag and raw bytes, used for pictures, tables and flags the text leaf does
	 * not cover.
	 */
	public static Node leaf(String id, int flag, byte[] data) {
		return new Node(id, flag, data);
	}

	/**
	 * Writes header and tree; encodeMode 0 stores leaf data as is, 1 flips bit 7 of every leaf
	 * byte. A leaf's item field holds its byte count (what SydWrapper reads for FRMTBL).
	 */
	public static void write(File f, Node root, int chapterCount, int encodeMode) throws IOException {
		// Only modes 0 and 1 are written; any other value is refused before the file is opened.
		if (encodeMode != 0 && encodeMode != 1)
			throw new IllegalArgumentException("encode mode must be 0 or 1");
		try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
			// "SY" plus the 10-character content ID fills the 12 bytes exactly.
			fixed(d, ("SY" + CONTENT_ID).getBytes(StandardCharsets.US_ASCII), 12);
			// major, minor, UI mode, encode mode, trial days, 4 skipped bytes, chapter count
			String digits = String.format("0100%02d%02d000000%04d", 0, encodeMode, chapterCount);
			d.write(digits.getBytes(StandardCharsets.US_ASCII));
			// fixed cuts or zero-pads each of these fields to its width.
			fixed(d, TITLE.getBytes(StandardCharsets.UTF_16LE), 48);
			fixed(d, BOOK_ID.getBytes(StandardCharsets.US_ASCII), 12);
			fixed(d, SUB_ID.getBytes(StandardCharsets.US_ASCII), 8);
			// Zero bytes fill 62 plus 40 per chapter, with at least one block, so zero chapters
			// still take 40.
			d.write(new byte[62 + 40 * Math.max(1, chapterCount)]);
			// The tree starts right after, at 98 + 62 + 40 × max(1, chapters) bytes from the file
			// start.
			writeItem(d, root, encodeMode);
		}
	}

	private static void writeItem(DataOutputStream d, Node n, int encodeMode) throws IOException {
		// A node has size 0 and writes no data bytes.
		boolean isNode = (n.flag & 0xF) == NODE;
		int size = isNode ? 0 : n.data.length;
		fixed(d, n.id.getBytes(StandardCharsets.UTF_16LE), 128);
		d.writeInt(148);
		d.writeInt(n.flag);
		// Nodes store their child count here instead of a byte count.
		d.writeInt(isNode ? n.children.size() : size);
		d.writeInt(0);
		d.writeInt(size);
		if (!isNode) {
			// Encoding works on a copy, so the same tree can be written again in the other mode.
			byte[] b = n.data.clone();
			for (int i = 0; encodeMode == 1 && i < b.length; i++)
				b[i] ^= (byte) 0x80;
			d.write(b);
		}
		// Children follow their parent directly, depth first, so item order plus child counts
		// fixes the tree shape.
		for (Node c : n.children)
			writeItem(d, c, encodeMode);
	}

	private static void fixed(DataOutputStream d, byte[] b, int len) throws IOException {
		// Arrays.copyOf cuts longer input and zero-pads shorter input to exactly len bytes.
		d.write(Arrays.copyOf(b, len));
	}

	// ---- sample content (made up) ----

	private static String line(String jp, String time, String trl) {
		// A Japanese paragraph carrying its audio span in a wavetime tag, followed by its
		// translation.
		return "<p class=\"jp\">" + jp + "<wavetime=" + time + "></wavetime></p><p class=\"trl\">" + trl + "</p>";
	}

	private static Node goal(String id, String... lines) {
		// A study goal page: its lines joined inside one div.
		return leaf(id, "<div class=\"sg\">" + String.join("", lines) + "</div>");
	}

	/** Conversation and short talk pages: lines, then an extension box that the options hide. */
	private static Node talk(String id, String ext, String... lines) {
		return leaf(id, "<div class=\"dialogue\">" + String.join("", lines)
				+ "<div class=\"box01\"><span class=\"vocbg\">Words</span> " + ext + "</div></div>");
	}

	private static Node word(String kana, String time, String kanzi, String tone, String trl) {
		// A word entry with its audio span, optional kanji, tone mark and translation, each in its
		// own tag; a null kanji leaves out the kanzi tag.
		return leaf(kana, "<wavetime=" + time + "></wavetime>" + (kanzi == null ? "" : "<kanzi>" + kanzi + "</kanzi>")
				+ "<nos>" + tone + "</nos><trl>" + trl + "</trl>");
	}

	private static Node explain(String id, String text, String example) {
		return leaf(id, "<div class=\"ex\"><p>" + text + "</p><p class=\"jp\">" + example + "</p></div>");
	}

	public static Node sampleTree() throws IOException {
		// Style sheet lines end in CRLF.
		String css = ".sg p,.dialogue p{margin:4px 0;}\r\n.jp{color:#000000;}\r\n.trl{color:#0055a0;}\r\n"
				+ ".box01{border:1px solid #8899bb;padding:4px;margin:6px 0;}\r\n.vocbg{background-color:#e8eefa;}\r\n"
				+ ".box20{color:#666666;}\r\n.ex p{margin:6px 0;}\r\n";
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Each value fits in one byte, so v, 0, 0, 0 is its little-endian int.
		for (int v : new int[] {0, 50, 100})
			frames.write(new byte[] {(byte) v, 0, 0, 0});
		// An 8 by 8 all-blue image, encoded as JPEG in memory through ImageIO.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++)
			img.setRGB(i % 8, i / 8, Color.BLUE.getRGB());
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);

		// Each lesson holds a TINFO leaf with its audio span, its study goals, and voc, dialogue,
		// shorttalk and setsumei nodes.
		Node lesson1 = node("Lesson 1",
				leaf("TINFO", "wavetime=0:00:0-0:05:0"),
				goal("Saying your name", line("わたしは たなかです。", "0:00:2-0:01:0", "I am Tanaka."),
						line("がくせいです。", "0:01:0-0:01:6", "I am a student.")),
				goal("Asking a name", line("おなまえは？", "0:01:6-0:02:4", "What is your name?")),
				node("voc",
						word("わたし", "0:02:4-0:02:8", "私", "\u24ea", "I, me"),
						word("がくせい", "0:02:8-0:03:2", "学生", "\u24ea", "student"),
						word("なまえ", "0:03:2-0:03:6", "名前", "\u24ea", "name"),
						word("せんせい", "0:03:6-0:04:0", "先生", "\u2462", "teacher")),
				node("dialogue",
						talk("At school", "はじめまして: nice to meet you",
								line("A: はじめまして。", "0:04:0-0:04:3", "A: Nice to meet you."),
								line("B: たなかです。", "0:04:3-0:04:6", "B: I am Tanaka."),
								"<div class=\"box20\">Tanaka says only the family name.</div>"),
						talk("In the classroom", "いいえ: no",
								line("A: せんせいですか。", "0:04:6-0:04:8", "A: Are you a teacher?"),
								line("B: いいえ、がくせいです。", "0:04:8-0:05:0", "B: No, I am a student."))),
				node("shorttalk",
						talk("About me", "わたし: I", line("わたしは たなかです。がくせいです。", "0:00:2-0:01:6", "I am Tanaka. I am a student.")),
						talk("My teacher", "せんせい: teacher", line("せんせいは やまだです。", "0:03:6-0:04:0", "My teacher is Yamada."))),
				node("setsumei",
						explain("A wa B desu", "A は B です means \"A is B\".", "わたしは たなかです。"),
						explain("Questions with ka", "Putting か at the end makes a question.", "せんせいですか。")));

		Node lesson2 = node("Lesson 2",
				leaf("TINFO", "wavetime=0:05:0-0:10:0"),
				goal("This and that", line("これは ほんです。", "0:05:2-0:06:0", "This is a book."),
						line("それは かさです。", "0:06:0-0:06:6", "That is an umbrella.")),
				goal("Whose is it", line("だれの かさですか。", "0:06:6-0:07:4", "Whose umbrella is it?")),
				node("voc",
						word("ほん", "0:07:4-0:07:8", "本", "\u2460", "book"),
						word("かさ", "0:07:8-0:08:2", "傘", "\u2460", "umbrella"),
						word("これ", "0:08:2-0:08:6", null, "\u24ea", "this"),
						word("だれ", "0:08:6-0:09:0", "誰", "\u2460", "who")),
				node("dialogue",
						talk("At the shop", "これ: this",
								line("A: これは なんですか。", "0:09:0-0:09:3", "A: What is this?"),
								line("B: ほんです。", "0:09:3-0:09:5", "B: It is a book.")),
						talk("A lost umbrella", "だれ: who",
								line("A: だれの かさですか。", "0:09:5-0:09:8", "A: Whose umbrella is it?"),
								line("B: わたしのです。", "0:09:8-0:10:0", "B: It is mine."))),
				node("shorttalk",
						talk("My book", "ほん: book", line("これは わたしの ほんです。", "0:05:2-0:06:0", "This is my book.")),
						talk("The umbrella", "かさ: umbrella", line("その かさは たなかさんのです。", "0:07:8-0:08:2", "That umbrella is Tanaka's."))),
				node("setsumei",
						explain("kore and sore", "これ is near the speaker, それ is near the listener.", "これは ほんです。"),
						explain("no for owners", "A の B means \"A's B\".", "わたしの かさです。")));

		// The root puts the styles, frame table and picture node before the two lessons.
		return node("BOOK",
				leaf("STYLES", css),
				leaf("FRMTBL", TABLE, frames.toByteArray()),
				node("NDIMG", leaf("pic1", JPG, jpg.toByteArray())),
				lesson1, lesson2);
	}

	public static void writeSample(File f, int encodeMode) throws IOException {
		// The sample declares two chapters, one for each lesson.
		write(f, sampleTree(), 2, encodeMode);
	}

	/** Usage: BookWriter OUTPUT_FILE [ENCODE_MODE 0|1, default 1] */
	public static void main(String[] args) throws IOException {
		// The second argument is the encode mode, 1 when absent; write refuses any value other
		// than 0 or 1.
		writeSample(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1);
	}
}
