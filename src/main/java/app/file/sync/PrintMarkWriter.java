package app.file.sync;

import com.Logger;

import app.imaging.ClientSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds the print action to a converted PDF, so the viewer opens the print dialog when the file is
 * opened. It is the same action the pdfmarks file gives Ghostscript. The PDF gets an incremental
 * update: a named Print action object, the catalog again with /OpenAction pointing to it, a new
 * cross-reference section and a trailer with /Prev. A catalog that already has an /OpenAction, an
 * encrypted file or a catalog inside an object stream is left as it is.
 */
public final class PrintMarkWriter {

	private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+(\\d+)\\s+R");
	private static final Pattern SIZE = Pattern.compile("/Size\\s+(\\d+)");
	private static final Pattern INFO = Pattern.compile("/Info\\s+\\d+\\s+\\d+\\s+R");
	private static final Pattern ID = Pattern.compile("/ID\\s*\\[[^\\]]*\\]");

	private PrintMarkWriter() {}

	public static void addPrintMark(String pdfPath, ClientSession session) {
		try {
			File file = new File(pdfPath);
			byte[] raw = new byte[(int) file.length()];
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				in.readFully(raw);
			} finally {
				in.close();
			}
			// ISO-8859-1 maps every byte to one char, so string offsets are file offsets.
			String pdf = new String(raw, "ISO-8859-1");
			int sx = pdf.lastIndexOf("startxref");
			if (! pdf.startsWith("%PDF") || sx < 0) {
				log("Printmark: no pdf: " + pdfPath, session);
				return;
			}
			long prevXref = Long.parseLong(pdf.substring(sx + 9).trim().split("\\s+")[0]);
			// The trailer is the last "trailer" dictionary, or with a cross-reference stream the
			// dictionary of the stream object startxref points to.
			int tr = pdf.lastIndexOf("trailer");
			String trailer = tr >= 0 ? dictionaryAt(pdf, pdf.indexOf("<<", tr)) : dictionaryAt(pdf, pdf.indexOf("<<", (int) prevXref));
			Matcher root, size;
			if (trailer == null || ! (root = ROOT.matcher(trailer)).find() || ! (size = SIZE.matcher(trailer)).find()) {
				log("Printmark: no trailer: " + pdfPath, session);
				return;
			}
			if (trailer.indexOf("/Encrypt") >= 0) {
				log("Printmark: encrypted pdf left unchanged: " + pdfPath, session);
				return;
			}
			int rootNum = Integer.parseInt(root.group(1));
			int rootGen = Integer.parseInt(root.group(2));
			int actionNum = Integer.parseInt(size.group(1));
			// the last definition of the catalog object counts
			Matcher objStart = Pattern.compile("(?<![0-9])" + rootNum + "\\s+" + rootGen + "\\s+obj").matcher(pdf);
			int at = -1;
			while (objStart.find()) {
				at = objStart.end();
			}
			String catalog = at < 0 ? null : dictionaryAt(pdf, pdf.indexOf("<<", at));
			if (catalog == null) {
				log("Printmark: catalog not found: " + pdfPath, session);
				return;
			}
			if (catalog.indexOf("/OpenAction") >= 0) {
				return;
			}
			String newCatalog = catalog.substring(0, catalog.length() - 2) + " /OpenAction " + actionNum + " 0 R >>";

			StringBuilder update = new StringBuilder();
			update.append('\n');
			long base = raw.length;
			long actionOffset = base + update.length();
			update.append(actionNum).append(" 0 obj\n<< /Type /Action /S /Named /N /Print >>\nendobj\n");
			long catalogOffset = base + update.length();
			update.append(rootNum).append(' ').append(rootGen).append(" obj\n").append(newCatalog).append("\nendobj\n");
			long xrefOffset = base + update.length();
			update.append("xref\n0 1\n0000000000 65535 f \n");
			update.append(rootNum).append(" 1\n").append(xrefEntry(catalogOffset, rootGen));
			update.append(actionNum).append(" 1\n").append(xrefEntry(actionOffset, 0));
			update.append("trailer\n<< /Size ").append(actionNum + 1).append(" /Root ").append(rootNum).append(' ').append(rootGen).append(" R");
			Matcher m;
			if ((m = INFO.matcher(trailer)).find()) {
				update.append(' ').append(m.group());
			}
			if ((m = ID.matcher(trailer)).find()) {
				update.append(' ').append(m.group());
			}
			update.append(" /Prev ").append(prevXref).append(" >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");

			FileOutputStream out = new FileOutputStream(file, true);
			try {
				out.write(update.toString().getBytes("ISO-8859-1"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			log("Printmark error: " + e.getMessage(), session);
		}
	}

	/**
	 * Each cross-reference entry is exactly 20 bytes.
	 */
	private static String xrefEntry(long offset, int gen) {
		String o = "0000000000" + offset;
		String g = "00000" + gen;
		return o.substring(o.length() - 10) + " " + g.substring(g.length() - 5) + " n \n";
	}

	/**
	 * Returns the dictionary that starts at the given "<<", with nested dictionaries, or null.
	 * Strings in parentheses are skipped so brackets inside them do not count.
	 */
	private static String dictionaryAt(String pdf, int start) {
		if (start < 0) {
			return null;
		}
		int depth = 0;
		int i = start;
		while (i < pdf.length() - 1) {
			char c = pdf.charAt(i);
			if (c == '(') {
				int paren = 1;
				i++;
				while (i < pdf.length() && paren > 0) {
					char s = pdf.charAt(i);
					if (s == '\\') {
						i++;
					} else if (s == '(') {
						paren++;
					} else if (s == ')') {
						paren--;
					}
					i++;
				}
				continue;
			}
			if (c == '<' && pdf.charAt(i + 1) == '<') {
				depth++;
				i += 2;
				continue;
			}
			if (c == '>' && pdf.charAt(i + 1) == '>') {
				depth--;
				i += 2;
				if (depth == 0) {
					return pdf.substring(start, i);
				}
				continue;
			}
			i++;
		}
		return null;
	}

	private static void log(String text, ClientSession session) {
		Logger.log(text, session == null ? null : session.logSession);
	}
}
