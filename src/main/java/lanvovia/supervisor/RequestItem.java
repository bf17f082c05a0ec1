/*
 * Holds all values submitted under one request name. Each value has a matching byte array at the
 * same index, or null for fields that are not files.
 */
package lanvovia.supervisor;

import java.util.ArrayList;

/**
 * 一つの名前のリクエスト項目の値。
 */
public class RequestItem {
	private final ArrayList<String> values = new ArrayList<String>();
	private final ArrayList<byte[]> bytes = new ArrayList<byte[]>();

	/**
	 * Adding both together keeps the two lists the same length.
	 */
	void add(String value, byte[] data) {
		values.add(value);
		bytes.add(data);
	}

	public String getValue(int i) {
		// An index past the last value throws IndexOutOfBoundsException.
		return values.get(i);
	}

	/**
	 * @return アップロードされたファイルの内容、ファイルでなければ null
	 */
	public byte[] getBytes(int i) {
		return bytes.get(i);
	}
}
