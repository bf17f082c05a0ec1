/*
 * Sends an HTTP error status through the servlet container.
 */
package lanvovia.supervisor;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * エラーステータスの送信。
 */
class ErrorStatus {
	static void send(HttpServletResponse res, int status) throws IOException {
		res.sendError(status);
	}
}
