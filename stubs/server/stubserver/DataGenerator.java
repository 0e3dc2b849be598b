/*
 * Data generator for the stand-in server (StubServer): builds its data folder from the plain sources
 * in stubs/data. Books (.eh) are made from the short texts in books/ with the app's own
 * com.eh.rtm.book classes (placeholder page images, one solid shape each); righttoread.db is built
 * from wordfeatures.sql with sqlite-jdbc; each voice folder in voices/ becomes a zip; updates/ gets
 * the newer database and voices named in updates.properties; plus a notification image, a small
 * training video file and the HTML pages.
 */
package stubserver;

import com.eh.rtm.book.BookIndex;
import com.eh.rtm.book.Chapter;
import com.eh.rtm.book.ContentJson;
import com.eh.rtm.book.Page;
import com.eh.rtm.book.RTMBook;
import com.eh.rtm.book.Speed;
import com.eh.rtm.book.Voice;
import com.eh.rtm.book.WpContent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class DataGenerator {

	static final int[] SPEEDS = {1, 2, 3};
	static final int PAGE_W = 800, PAGE_H = 600, MARGIN = 40, CHAR_W = 13, LINE_H = 36;
	static final Color[] COLOURS = {new Color(0xC0392B), new Color(0x2980B9), new Color(0x27AE60), new Color(0x8E44AD)};

	/** Builds every output into out from the sources in src. */
	public static void generate(File src, File out) throws Exception {
		System.setProperty("java.awt.headless", "true");
		for (String dir : new String[] {"books", "essential", "updates", "images", "video", "pages"}) {
			new File(out, dir).mkdirs();
		}
		File[] voiceDirs = sorted(new File(src, "voices").listFiles(File::isDirectory));
		List<String> voiceNames = new ArrayList<>();
		for (File v : voiceDirs) {
			voiceNames.add(v.getName());
		}
		for (File txt : sorted(new File(src, "books").listFiles((d, n) -> n.endsWith(".txt")))) {
			String id = txt.getName().substring(0, txt.getName().length() - 4);
			writeBook(txt, voiceNames, new File(out, "books/" + id + ".eh"));
		}
		Properties updates = load(new File(src, "updates.properties"));
		File sql = new File(src, "wordfeatures.sql");
		buildDatabase(sql, null, new File(out, "essential/righttoread.db"));
		buildDatabase(sql, updates.getProperty("righttoread.db.version"), new File(out, "updates/righttoread.db"));
		for (File v : voiceDirs) {
			zipVoice(v, null, new File(out, "essential/" + v.getName() + ".zip"));
			Properties p = load(new File(v, "voice.properties"));
			String newVersion = updates.getProperty("voice." + v.getName() + ".version");
			if (newVersion != null) {
				zipVoice(v, newVersion, new File(out, "updates/" + p.getProperty("name") + "." + p.getProperty("quality") + ".zip"));
			}
		}
		Files.copy(new File(src, "updates.properties").toPath(), new File(out, "updates/update.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(out, "images/notification.png").toPath(), png(128, 128, 1, 16, 16, 96));
		// The smallest MP4 header: an ftyp box (brand isom).
		Files.write(new File(out, "video/training.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
				0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
		for (File page : sorted(new File(src, "pages").listFiles())) {
			Files.copy(page.toPath(), new File(out, "pages/" + page.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Text format: first line the title; a line "# name" starts a chapter; paragraphs (separated by
	 * blank lines) are pages, numbered through the book.
	 */
	static void writeBook(File txt, List<String> voiceNames, File eh) throws IOException {
		List<String> lines = Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8);
		RTMBook book = new RTMBook();
		book.setBookTitle(lines.get(0).trim());
		List<Chapter> chapters = new ArrayList<>();
		List<String> chapterNames = new ArrayList<>();
		StringBuilder para = new StringBuilder();
		int pageNo = 0;
		List<String> body = new ArrayList<>(lines.subList(1, lines.size()));
		body.add("");
		for (String line : body) {
			line = line.trim();
			if (line.startsWith("#") || line.isEmpty()) {
				if (para.length() > 0) {
					pageNo++;
					Chapter c = chapters.get(chapters.size() - 1);
					c.getPageMap().put(pageNo, makePage(c.getChapterNo(), pageNo, para.toString(), voiceNames));
					para.setLength(0);
				}
				if (line.startsWith("#")) {
					chapters.add(new Chapter(chapters.size() + 1));
					chapterNames.add(line.substring(1).trim());
				}
			} else {
				para.append(para.length() > 0 ? " " : "").append(line);
			}
		}
		book.setTotalBookPages(pageNo);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(eh))) {
			for (int i = 0; i < chapters.size(); i++) {
				Chapter c = chapters.get(i);
				BookIndex index = new BookIndex();
				index.setChapterNo(c.getChapterNo());
				index.setChapterName(chapterNames.get(i));
				index.setPages(c.getPageMap().keySet().stream().mapToInt(Integer::intValue).toArray());
				book.getChapters().add(index);
				put(zip, "chapter_" + c.getChapterNo() + ".eh.obj", serialize(c));
				for (Page p : c.getPageMap().values()) {
					put(zip, p.getImageData(), png(PAGE_W, PAGE_H, p.getPageNo(), PAGE_W / 2 - 120, PAGE_H - 300, 240));
				}
			}
			put(zip, "index.eh.obj", serialize(book));
		}
	}

	/** One page: its words laid out in lines on the image, one Voice per voice name, one Speed per speed. */
	static Page makePage(int chapterNo, int pageNo, String text, List<String> voiceNames) {
		List<ContentJson> words = new ArrayList<>();
		int x = MARGIN, y = MARGIN;
		for (String token : text.split("\\s+")) {
			int w = token.length() * CHAR_W;
			if (x + w > PAGE_W - MARGIN) {
				x = MARGIN;
				y += LINE_H;
			}
			ContentJson cj = new ContentJson();
			cj.setUnderlyingText(token);
			cj.setWord(token.replaceAll("[^\\p{L}\\p{N}'-]", ""));
			cj.setFontSize(24f);
			cj.setCoordinates(new ArrayList<>(Arrays.asList(String.valueOf(x), String.valueOf(y), String.valueOf(w), String.valueOf(LINE_H - 8))));
			cj.setIsRead(0);
			words.add(cj);
			x += w + CHAR_W;
		}
		Page page = new Page();
		page.setPageNo(pageNo);
		page.setPageDpi(96);
		page.setImageData("images/" + chapterNo + "_" + pageNo + ".png");
		for (String name : voiceNames) {
			Voice voice = new Voice();
			voice.setVoiceName(name);
			voice.setContentJson(words.toArray(new ContentJson[0]));
			for (int s : SPEEDS) {
				Speed speed = new Speed();
				speed.setSpeedValue(s);
				WpContent[] wp = new WpContent[words.size()];
				long t = 0;
				for (int i = 0; i < wp.length; i++) {
					wp[i] = new WpContent();
					wp[i].setWordIndex(i);
					wp[i].setStartTime(t);
					t += (300 + 60L * words.get(i).getWord().length()) / s;
					wp[i].setEndTime(t);
				}
				speed.setWpContent(wp);
				voice.getSpeedMap().put(s, speed);
			}
			page.getVoiceMap().put(name, voice);
		}
		return page;
	}

	/** A white image with one solid shape (rectangle, oval or triangle, by n) of size at (x, y). */
	static byte[] png(int w, int h, int n, int x, int y, int size) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(COLOURS[n % COLOURS.length]);
		if (n % 3 == 0) {
			g.fillRect(x, y, size, size);
		} else if (n % 3 == 1) {
			g.fillOval(x, y, size, size);
		} else {
			g.fillPolygon(new int[] {x, x + size / 2, x + size}, new int[] {y + size, y, y + size}, 3);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	/** Runs the SQL text, replaces the version row when version is given, draws the picture images. */
	static void buildDatabase(File sql, String version, File db) throws Exception {
		Files.deleteIfExists(db.toPath());
		try (Connection c = connect(db); Statement st = c.createStatement()) {
			StringBuilder text = new StringBuilder();
			for (String line : Files.readAllLines(sql.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().startsWith("--")) {
					text.append(line).append('\n');
				}
			}
			for (String statement : text.toString().split(";\\s*\\n")) {
				if (!statement.trim().isEmpty()) {
					st.execute(statement);
				}
			}
			if (version != null) {
				st.execute("DELETE FROM `version`");
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO `version` (`VERSION`) VALUES (?)")) {
					ps.setString(1, version);
					ps.executeUpdate();
				}
			}
			Map<Integer, String> pictures = new LinkedHashMap<>();
			try (ResultSet rs = st.executeQuery("SELECT KEY_WORD_ID, KEY_WORD FROM picture_dictionary WHERE IMG_DATA IS NULL")) {
				while (rs.next()) {
					pictures.put(rs.getInt(1), rs.getString(2));
				}
			}
			try (PreparedStatement ps = c.prepareStatement("UPDATE picture_dictionary SET IMG_DATA = ? WHERE KEY_WORD_ID = ?")) {
				for (Map.Entry<Integer, String> e : pictures.entrySet()) {
					ps.setString(1, "data:image/png;base64," + Base64.getEncoder().encodeToString(png(64, 64, e.getKey(), 8, 8, 48)));
					ps.setInt(2, e.getKey());
					ps.executeUpdate();
				}
			}
			st.execute("PRAGMA user_version = 5");
		}
	}

	/** The version row of a word-features database. */
	static String dbVersion(File db) throws SQLException {
		try (Connection c = connect(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT VERSION FROM version")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The voice.properties of a voice zip. */
	static Properties voiceProperties(File zip) throws IOException {
		try (ZipFile z = new ZipFile(zip); InputStream in = z.getInputStream(z.getEntry("voice.properties"))) {
			Properties p = new Properties();
			p.load(in);
			return p;
		}
	}

	/** Direct to the driver, not DriverManager, so it also works from a Robolectric class loader. */
	static Connection connect(File db) throws SQLException {
		return new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
	}

	/** The voice folder's files as zip entries at its root; voice.properties gets newVersion if given. */
	static void zipVoice(File voiceDir, String newVersion, File zipFile) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File f : sorted(voiceDir.listFiles(File::isFile))) {
				byte[] bytes = Files.readAllBytes(f.toPath());
				if (newVersion != null && f.getName().equals("voice.properties")) {
					bytes = new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("(?m)^version=.*$", "version=" + newVersion)
							.getBytes(StandardCharsets.ISO_8859_1);
				}
				put(zip, f.getName(), bytes);
			}
		}
	}

	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
		return p;
	}

	static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	static File[] sorted(File[] files) {
		File[] result = files == null ? new File[0] : files;
		Arrays.sort(result);
		return result;
	}
}
