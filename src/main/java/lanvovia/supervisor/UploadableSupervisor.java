/*
 * Extends Supervisor's request parsing to multipart bodies with Commons FileUpload, turning each
 * part into an item of a RequestParameter. Requests that are not multipart go to the superclass
 * unchanged. The size limit comes from the page the request came from, and exceeding it is
 * rethrown as ExceptionTooLong.
 */
package lanvovia.supervisor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * multipart/form-data (ファイルアップロード) を受け付ける Supervisor。
 */
abstract public class UploadableSupervisor extends Supervisor {
	private static final long serialVersionUID = 1L;

	RequestParameter parseRequest(HttpServletRequest request, PathData p) throws Exception {
		if (!ServletFileUpload.isMultipartContent(request)) {
			return super.parseRequest(request, p);
		}
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// Without a from page no limit is set here.
		if (p != null && p.from != null) {
			upload.setSizeMax(p.from.getUploadMaxBytes());
		}
		// Form fields are decoded with the request's declared charset, or UTF-8 when none is
		// declared.
		String enc = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
		RequestParameter ret = normalReq(request);
		try {
			for (FileItem item : upload.parseRequest(request)) {
				if (item.isFormField()) {
					ret.addItem(item.getFieldName(), item.getString(enc));
				} else {
					// File parts keep the client's file name as the value and the whole content as
					// bytes, read into memory by get.
					ret.addItem(item.getFieldName(), item.getName(), item.get());
				}
			}
		} catch (SizeLimitExceededException e) {
			// The limit covers the whole request body; ResponseTest expects this case to reach the
			// client as 413.
			throw new ExceptionTooLong(e);
		}
		return ret;
	}
}
