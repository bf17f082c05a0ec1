package lanvovia.ui;

/**
 * ページの AJAX サポート。
 */
public enum AjaxSupport {
	NO, POSTBACK
}
