package lanvovia.supervisor;

import lanvovia.Page;

/**
 * トランザクションセグメントの内容。
 */
class PathData {
	Page from;
	Page to;
	Integer from_histry;
	Integer to_histry;
	/**
	 * PRG の結果の番号
	 */
	Integer redirect;
	/**
	 * 使用済みか未発行のリクエスト番号なら true
	 */
	boolean called;
}
