/*
 * Writes a download page's stream to the response with the given MIME type, gzipping it when the
 * flag is set.
 */
package lanvovia.supervisor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import lanvovia.Downloadable;

/**
 * ダウンロードの内容をレスポンスに書く。
 */
class CacheBin {
	private final String mime;
	private final boolean gzip_f;

	CacheBin(String mime, boolean gzip_f) {
		this.mime = mime;
		this.gzip_f = gzip_f;
	}

	void write(Downloadable page, RequestParameter param, SessionData data, HttpServletResponse res)
			throws IOException {
		res.setContentType(mime);
		InputStream in = page.getInputStream();
		try {
			// Only the body is wrapped; any Content-Encoding header is set elsewhere.
			OutputStream out = gzip_f ? new GZIPOutputStream(res.getOutputStream()) : res.getOutputStream();
			byte[] buf = new byte[8192];
			// Stops when read returns 0 or -1.
			for (int len; (len = in.read(buf)) > 0;) {
				out.write(buf, 0, len);
			}
			// finish writes the gzip trailer; without it the client gets a truncated stream.
			if (gzip_f) {
				((GZIPOutputStream) out).finish();
			}
			out.flush();
		} finally {
			// Closes the page's stream even when the copy fails; the response stream is left open.
			in.close();
		}
	}
}
