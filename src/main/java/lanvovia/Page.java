/*
 * Base class of every site page. It holds per-instance state that the supervisor sets (page ID,
 * history key, initialized flag, server information, response) and default answers to the
 * questions the supervisor asks about output. Subclasses implement input, firstOutput and output,
 * and usually build html, which write renders and reflect checks request names against.
 */
package lanvovia;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletResponse;

import lanvovia.supervisor.Forward;
import lanvovia.supervisor.LanvoviaException;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.PageServerInformation;
import lanvovia.supervisor.RequestParameter;
import lanvovia.tag.Tag;
import lanvovia.ui.AjaxSupport;

/**
 * サイトのページ。
 */
public abstract class Page {
	private static final AtomicLong key_seq = new AtomicLong();
	/**
	 * Each instance gets a new base-36 number from one counter shared by all threads; for example,
	 * 35 gives "z" and 36 gives "10".
	 */
	private final String unique_key = Long.toString(key_seq.incrementAndGet(), 36);
	private PageID id;
	/**
	 * The browser window (history) this instance was last output into; OutputHolder sets it before
	 * output.
	 */
	private int history_key;
	private boolean initialized_f;
	private boolean mobile_f;
	private PageServerInformation info;
	protected HttpServletResponse response;
	/**
	 * Root of the page's HTML tree; while it is null, write outputs nothing and reflect accepts
	 * only lanvovia_ names.
	 */
	protected Tag html;

	public abstract Forward input(RequestParameter req, Forward fw) throws PageException;

	public abstract void firstOutput(RequestParameter req) throws PageException;

	public abstract Page output(Page from, RequestParameter req) throws PageException;

	public String getCharset() {
		return "UTF-8";
	}

	public String getContentType() {
		return null;
	}

	/**
	 * When true, History.add removes the newest earlier entry with the same ID, and every entry
	 * after it, before adding this page.
	 */
	public boolean isHistoryClear() {
		return true;
	}

	public boolean isAllowHistoryAdd() {
		return true;
	}

	/**
	 * -1 is returned here as the default limit for uploads.
	 */
	public int getUploadMaxBytes() {
		return -1;
	}

	public boolean isCheckRepeatSameRequest() {
		return false;
	}

	public void init() {
	}

	public AjaxSupport getAjaxSupport() {
		return AjaxSupport.NO;
	}

	public boolean isXML() {
		return false;
	}

	public boolean isNoCache() {
		return true;
	}

	public boolean isGZIP() {
		return true;
	}

	public HTTPDate getLastModified() {
		return null;
	}

	/**
	 * @return ポップアップの種類、null ならポップアップでない
	 */
	public String getPopupType() {
		return null;
	}

	public PageID getID() {
		return id;
	}

	public void setID(PageID id) {
		this.id = id;
	}

	public Page getParentPage() {
		// A plain page is its own parent.
		return this;
	}

	public int getHistoryKey() {
		return history_key;
	}

	public void setHistoryKey(int key) {
		history_key = key;
	}

	public String getUniqueKey() {
		return unique_key;
	}

	public boolean isInitialized() {
		return initialized_f;
	}

	public void setInitialized(boolean flag) {
		initialized_f = flag;
	}

	public void setRequestParameter(RequestParameter req) {
		if (req != null) {
			// A null request leaves the mobile flag unchanged.
			mobile_f = req.judgeMobile() != RequestParameter.Mobile.NO_MOBILE;
		}
	}

	public boolean isAjax() {
		// True only when the page asks for Ajax and the last request was not judged mobile.
		return getAjaxSupport() != AjaxSupport.NO && !mobile_f;
	}

	public PageServerInformation getPageServerInformation() {
		return info;
	}

	public void setPageServerInformation(PageServerInformation info) {
		this.info = info;
	}

	public void setResponse(HttpServletResponse res) {
		response = res;
	}

	public void write(Writer w) throws IOException, LanvoviaException {
		if (html != null) {
			html.write(w);
		}
	}

	/**
	 * リクエストの項目が全てこのページの name 属性か lanvovia_ で始まれば this。
	 */
	public Page reflect(RequestParameter req) {
		// Rejects the request as soon as one name is neither a framework name nor a name in this
		// page's tree.
		for (String name : req.getItemNames()) {
			if (!name.startsWith("lanvovia_") && (html == null || !html.hasName(name))) {
				return null;
			}
		}
		return this;
	}
}
