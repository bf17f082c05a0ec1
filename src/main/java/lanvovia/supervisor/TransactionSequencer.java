/*
 * Builds and parses the last path segment that carries page transitions, a dot-separated run such
 * as lanvovia.from.F.K.to.T.K.seq.N with numbers in base 36. next issues request numbers and use
 * accepts each one once, so a seq number seen a second time marks the request as called. parsePath
 * turns a segment back into PathData, looking pages up in the PageFactory, and returns null for
 * anything it cannot read.
 */
package lanvovia.supervisor;

import java.util.HashSet;

/**
 * リクエスト番号の発行とトランザクションセグメントの読み書き。セッションごとに一つ。
 */
class TransactionSequencer {
	/**
	 * ページ内のリンクの書き方。どれも他の前置きでない。
	 */
	static final String[] LINK_DEF = { "lanvovia-page.", "lanvovia-http.", "lanvovia-https." };
	/**
	 * Keywords used by index: 0 prefix, 1 from, 2 to, 3 seq, 4 prg. Indexes 5 and 6 are not read
	 * in this file.
	 */
	static final String[] SELENE = { "lanvovia", "from", "to", "seq", "prg", "hk", "alias" };

	private int last_no;
	private final HashSet<Integer> issued = new HashSet<Integer>();

	synchronized int next() {
		// Pre-increment, so the first number issued is 1.
		issued.add(++last_no);
		return last_no;
	}

	/**
	 * @return 発行済みの番号が初めて戻った時 true
	 */
	synchronized boolean use(int no) {
		// remove returns false for a second use of the same number and for a number never issued.
		return issued.remove(no);
	}

	/**
	 * @param session_f false なら to だけの形 (セッション不要)
	 */
	static String makeURI(TransactionSequencer seq, PageID from, PageID to, int from_key,
			int to_key, boolean session_f) {
		// Example: with session_f true, from page 1 key 0, to page 2 key 0, and a sequencer that
		// has already issued 36 numbers, the result is lanvovia.from.1.0.to.2.0.seq.11 (37 in base
		// 36).
		StringBuilder buf = new StringBuilder(SELENE[0]);
		if (session_f) {
			buf = append(append(append(buf, SELENE[1]), from.getNo()), from_key);
		}
		buf = append(append(append(buf, SELENE[2]), to.getNo()), to_key);
		// next records the number in issued, so every link built this way uses up one number.
		if (session_f && seq != null) {
			buf = append(append(buf, SELENE[3]), seq.next());
		}
		return buf.toString();
	}

	private static StringBuilder append(StringBuilder buf, String key) {
		return buf.append(".").append(key);
	}

	private static StringBuilder append(StringBuilder buf, int no) {
		return append(buf, Integer.toString(no, 36));
	}

	/**
	 * 最後のパスセグメント。パスパラメータとクエリは除く。
	 */
	static String lastSegment(String uri) {
		// Limit -1 keeps empty parts, so index 0 exists even for an empty string. Example:
		// /a/lanvovia.to.2.0;jsessionid=x?y=1 gives lanvovia.to.2.0.
		String path = uri.split("\\?", -1)[0];
		return path.substring(path.lastIndexOf('/') + 1).split(";", -1)[0];
	}

	/**
	 * @return トランザクションセグメントでないか不正なら null
	 */
	static PathData parsePath(TransactionSequencer seq, String uri, PageFactory fact,
			HistorySet hist) {
		String[] part = lastSegment(uri).split("\\.");
		if (!SELENE[0].equals(part[0])) {
			return null;
		}
		PathData p = new PathData();
		try {
			// Each keyword takes the following one or two parts through ++i. A missing part throws
			// ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException; both
			// are caught below and give null.
			for (int i = 1; i < part.length; i++) {
				if (SELENE[1].equals(part[i])) {
					p.from = fact.getPage(Integer.parseInt(part[++i], 36));
					p.from_histry = Integer.parseInt(part[++i], 36);
				} else if (SELENE[2].equals(part[i])) {
					p.to = fact.getPage(Integer.parseInt(part[++i], 36));
					p.to_histry = Integer.parseInt(part[++i], 36);
				} else if (SELENE[3].equals(part[i])) {
					int no = Integer.parseInt(part[++i], 36);
					// Parsing itself uses up the number. called is true when it was already used
					// or never issued, and stays false without a sequencer.
					p.called = seq != null && !seq.use(no);
				} else if (SELENE[4].equals(part[i])) {
					p.redirect = Integer.parseInt(part[++i], 36);
				} else {
					// One unknown keyword rejects the whole segment.
					return null;
				}
			}
		} catch (RuntimeException e) {
			return null;
		}
		return p;
	}

	/**
	 * @return from か prg を持つセグメントなら true
	 */
	static boolean isMustSession(String uri) {
		String[] part = lastSegment(uri).split("\\.");
		// Only the keyword right after the prefix counts: lanvovia.to.2.0 needs no session, while
		// lanvovia.from.1.0.to.2.0 and lanvovia.prg.3 do.
		return SELENE[0].equals(part[0]) && part.length > 1
				&& (SELENE[1].equals(part[1]) || SELENE[4].equals(part[1]));
	}
}
