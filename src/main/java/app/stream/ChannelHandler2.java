package app.stream;

import com.Logger;

import app.imaging.ByteCursor;
import app.imaging.ClientSession;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The custom virtual channel of the server-side helper (named by the "jwtsChanName" option). Each
 * message is a print request naming a PDF file, with optional |option| markers in front; it is
 * fetched and offered to the browser by a PrintJobTask.
 */
public final class ChannelHandler2 extends Channel2 {
	/** Guards timeoutMs. */
	public final Object pdfLock = new Object();
	/** Counter used as a prefix to make print file names unique. */
	public long timeoutMs = 1L;
	/** Base URL prints are downloaded from when there is no local copy. */
	public String tag = "";

	private final String name;
	private final String argument;

	public ChannelHandler2(String name, ClientSession session, String argument) {
		super(session);
		this.name = name;
		this.argument = argument == null ? "" : argument;
		if (this.argument.startsWith("http://") || this.argument.startsWith("https://")) {
			this.tag = this.argument;
		}
	}

	@Override
	public final String getKey() {
		return this.name;
	}

	@Override
	public final void reset() {
		reset2();
	}

	@Override
	public final void dispose() {
		dispose2();
		this.buffer = null;
	}

	@Override
	public final void emit(ByteCursor data) {
		int length = data.getSize() - data.getPosition();
		if (length <= 0) {
			return;
		}
		byte[] raw = new byte[length];
		data.readBytes(raw, 0, data.getPosition(), length);
		boolean wide = length >= 2 && raw[1] == 0;
		String text = new String(raw, Charset.forName(wide ? "UTF-16LE" : "UTF-8"));
		int zero = text.indexOf('\0');
		if (zero >= 0) {
			text = text.substring(0, zero);
		}
		text = text.trim();
		if (text.length() == 0) {
			return;
		}
		ClientSession s = this.session;
		Logger.log("Print request on " + this.name + ": " + text, s == null ? null : s.logSink);
		Thread t = new Thread(new PrintJobTask(text, s, this), "RDP print job");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Adds an open action that brings up the print dialog to a PDF file, as an incremental update.
	 * Returns false when the file cannot be changed (missing, encrypted or not understood).
	 */
	public static boolean injectPdf(String path, ClientSession session, ChannelHandler2 owner) {
		Object lock = owner != null ? owner.pdfLock : ChannelHandler2.class;
		synchronized (lock) {
			try {
				File f = new File(path);
				if (!f.isFile()) {
					return false;
				}
				byte[] pdf = java.nio.file.Files.readAllBytes(f.toPath());
				String text = new String(pdf, "ISO-8859-1");
				if (text.indexOf("/Encrypt") >= 0 || text.indexOf("/JavaScript") >= 0 && text.indexOf("this.print") >= 0) {
					return text.indexOf("this.print") >= 0;
				}
				int sx = text.lastIndexOf("startxref");
				if (sx < 0) {
					return false;
				}
				Matcher m = Pattern.compile("startxref\\s+(\\d+)").matcher(text.substring(sx));
				if (!m.find()) {
					return false;
				}
				long prev = Long.parseLong(m.group(1));
				int rootAt = text.lastIndexOf("/Root");
				Matcher r = Pattern.compile("/Root\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(text.substring(Math.max(0, rootAt)));
				if (rootAt < 0 || !r.find()) {
					return false;
				}
				int root = Integer.parseInt(r.group(1));
				int gen = Integer.parseInt(r.group(2));
				Matcher sz = Pattern.compile("/Size\\s+(\\d+)").matcher(text.substring(Math.max(0, text.lastIndexOf("/Size"))));
				if (!sz.find()) {
					return false;
				}
				int size = Integer.parseInt(sz.group(1));
				Matcher obj = Pattern.compile("(?<![0-9])" + root + "\\s+" + gen + "\\s+obj\\s*<<").matcher(text);
				int objStart = -1;
				int dictStart = -1;
				while (obj.find()) {
					objStart = obj.start();
					dictStart = obj.end() - 2;
				}
				if (objStart < 0) {
					return false;
				}
				int depth = 0;
				int dictEnd = -1;
				for (int i = dictStart; i < text.length() - 1; i++) {
					if (text.charAt(i) == '<' && text.charAt(i + 1) == '<') {
						depth++;
						i++;
					} else if (text.charAt(i) == '>' && text.charAt(i + 1) == '>') {
						depth--;
						i++;
						if (depth == 0) {
							dictEnd = i - 1;
							break;
						}
					}
				}
				if (dictEnd < 0) {
					return false;
				}
				String entries = text.substring(dictStart + 2, dictEnd);
				entries = entries.replaceAll("/OpenAction\\s*(\\d+\\s+\\d+\\s+R|\\[[^\\]]*\\])", "");
				if (entries.indexOf("/OpenAction") >= 0) {
					return false;
				}
				int js = size;
				StringBuilder add = new StringBuilder();
				long base = pdf.length;
				if (pdf.length > 0 && pdf[pdf.length - 1] != '\n') {
					add.append('\n');
				}
				long jsOffset = base + add.length();
				add.append(js).append(" 0 obj\n<< /S /JavaScript /JS (this.print\\({bUI: true, bSilent: false, bShrinkToFit: true}\\);) >>\nendobj\n");
				long catOffset = base + add.length();
				add.append(root).append(' ').append(gen).append(" obj\n<<").append(entries).append(" /OpenAction ")
						.append(js).append(" 0 R >>\nendobj\n");
				long xref = base + add.length();
				add.append("xref\n0 1\n0000000000 65535 f \n");
				add.append(root).append(" 1\n").append(String.format("%010d %05d n \n", catOffset, gen));
				add.append(js).append(" 1\n").append(String.format("%010d 00000 n \n", jsOffset));
				add.append("trailer\n<< /Size ").append(js + 1).append(" /Root ").append(root).append(' ').append(gen)
						.append(" R /Prev ").append(prev).append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
				RandomAccessFile out = new RandomAccessFile(f, "rw");
				try {
					out.seek(pdf.length);
					out.write(add.toString().getBytes("ISO-8859-1"));
				} finally {
					out.close();
				}
				return true;
			} catch (Exception ex) {
				Logger.log("Print mark failed: " + ex.getMessage(), session == null ? null : session.logSink);
				return false;
			}
		}
	}
}
