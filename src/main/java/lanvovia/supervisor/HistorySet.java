/*
 * Maps window history keys to History objects and names link targets to keys. toInt resolves a
 * link target to a key, giving new keys from next_no. forceNewNo creates a window's History on
 * demand and keeps next_no above every key used.
 */
package lanvovia.supervisor;

import java.util.HashMap;

/**
 * 履歴キー (ブラウザのウィンドウ) ごとの History。
 */
class HistorySet {
	private final HashMap<Integer, History> map = new HashMap<Integer, History>();
	private final HashMap<String, Integer> names = new HashMap<String, Integer>();
	/**
	 * Next key to give out; it starts at 1.
	 */
	private int next_no = 1;
	private String session_id;

	synchronized History get(int key) {
		return map.get(key);
	}

	synchronized void forceNewNo(int key) {
		if (!map.containsKey(key)) {
			map.put(key, new History());
		}
		// For example, key 5 makes next_no at least 6, so _blank never reuses it.
		next_no = Math.max(next_no, key + 1);
	}

	/**
	 * @param target リンクの target
	 * @return target の開く履歴キー
	 */
	synchronized int toInt(String target, int from_key) {
		if (target == null || target.isEmpty() || "_self".equals(target)
				|| "_parent".equals(target) || "_top".equals(target)) {
			// Empty and the same-window targets keep the origin's key.
			return from_key;
		}
		if ("_blank".equals(target)) {
			// Each _blank gets a new key, even when targets repeat.
			return next_no++;
		}
		// A named window gets one key the first time its name is seen and keeps it after that.
		Integer key = names.get(target);
		if (key == null) {
			names.put(target, key = next_no++);
		}
		return key;
	}

	synchronized void replaceSession(String id) {
		session_id = id;
	}
}
