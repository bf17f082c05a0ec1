/*
 * Lets a page supply the bytes of a download, which CacheBin copies to the response.
 */
package lanvovia;

import java.io.IOException;
import java.io.InputStream;

/**
 * ダウンロードされるページ。
 */
public interface Downloadable {
	InputStream getInputStream() throws IOException;
}
