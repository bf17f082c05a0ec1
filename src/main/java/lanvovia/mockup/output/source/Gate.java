/*
 * Produces, as one string, the Java source of a servlet class named Gate that extends Supervisor,
 * by overriding getFileByte from Output. The text is built line by line in a StringBuffer, and the
 * package line and one import carry the literal tokens #1 and #x, which this method leaves as they
 * are. The emitted class runs startup() from a static initializer, and startup calls
 * PageLoader.init before PageType.init, an order its own comments require. Its hook methods return
 * defaults: null from onIllegalRequest, 0 from getRequestMaxCount and true from isPRG.
 */
package lanvovia.mockup.output.source;

import lanvovia.mockup.Output;

/**
 * Output for Gate.java
 *
 */
public class Gate extends Output {
	
	// -----------------------------------------------------------------------------
	// Getter
	// -----------------------------------------------------------------------------
	/**
	 * Builds the source text of the generated Gate servlet.
	 */
	@Override
	protected String getFileByte(){
		
		// Accumulates every generated line in order; nothing is written out until the whole buffer
		// is turned into a string at the end.
		StringBuffer line = new StringBuffer();
		// A bare LF is the only separator used, so the generated source has Unix line endings on
		// every platform.
		final String lf = "\n";
		
		line.append("package #1;" + lf);
		line.append(lf);
		line.append(lf);
		// The same #1 token as the package line is reused, so this import names a subpackage of
		// the generated class's own package.
		line.append("import #1.#x.*;" + lf);
		line.append("import lanvovia.*;" + lf);
		line.append("import lanvovia.supervisor.*;" + lf);
		line.append(lf);
		line.append("/**" + lf);
		line.append(" * サイトの呼び出しコントローラー。" + lf);
		line.append(" * 唯一のサーブレットです。" + lf);
		line.append(" * セキュリティ上問題になるので、このクラスでインスタンス変数の使用は" + lf);
		line.append(" * 避けて下さい。" + lf);
		line.append(" *" + lf);
		line.append(" * ファイルアップロード機能を使う場合は、" + lf);
		line.append(" * extends Supervisor" + lf);
		line.append(" * ではなく" + lf);
		line.append(" * extends UploadableSupervisor" + lf);
		line.append(" * として下さい。" + lf);
		line.append(" */" + lf);
		line.append("public class Gate extends Supervisor {" + lf);
		line.append("	private static final long serialVersionUID = 1L;" + lf);
		line.append(lf);
		// The static block makes startup() run once when the generated class is initialized,
		// before any Gate instance is constructed.
		line.append("	static {" + lf);
		line.append("		startup();" + lf);
		line.append("	}" + lf);
		line.append(lf);
		line.append("	/**" + lf);
		line.append("	 * コンストラクタ。" + lf);
		line.append("	 */" + lf);
		line.append("	public Gate() {" + lf);
		line.append("		super();" + lf);
		line.append("	}" + lf);
		line.append(lf);
		line.append("	/**" + lf);
		line.append("	 * サーバー起動時の初期化処理。" + lf);
		line.append("	 */" + lf);
		line.append("	public static void startup() {" + lf);
		line.append("		// ページインスタンスはそれぞれ5を下回ると、2個ずつ補充される" + lf);
		line.append("		// 指定です。実際のアクセスに先行してページインスタンスは" + lf);
		line.append("		// 予めプールされ待機しています。" + lf);
		line.append("		// サイトへのユーザーアクセス規模に応じてパラメーターを変更して" + lf);
		line.append("		// 下さい。" + lf);
		// The emitted arguments mean, per the generated comment, that each page pool is refilled
		// by 2 once it drops below 5, so changing these numbers changes the default pool sizing of
		// every generated site.
		line.append("		PageLoader.init( 5, 2 );" + lf);
		line.append(lf);
		line.append("		// PageLoaderのinit()の直後に、PageTypeのinit()を必ずコールして" + lf);
		line.append("		// 下さい。" + lf);
		// This line must stay directly after the PageLoader.init line, as the embedded comment
		// requires.
		line.append("		PageType.init();" + lf);
		line.append("	}" + lf);
		line.append(lf);
		line.append("	/**" + lf);
		line.append("	 * ページファクトリーの取得。" + lf);
		line.append("	 * @return ページファクトリー。" + lf);
		line.append("	 */" + lf);
		line.append("	public PageFactory getPageFactory() {" + lf);
		line.append("		// このメソッドの内容は変更しないで下さい。" + lf);
		line.append("		return PageLoader.getPageFactory();" + lf);
		line.append("	}" + lf);
		line.append(lf);
		line.append("	/**" + lf);
		line.append("	 * エラー発生通知。" + lf);
		line.append("	 * @param e 発生例外。" + lf);
		line.append("	 */" + lf);
		line.append("	public void onError( Throwable e ) {" + lf);
		line.append("		// 必要であれば例外のロギング等を行って下さい。" + lf);
		line.append("		// リクエスト処理中に例外が発生すると必ず呼ばれます。" + lf);
		line.append("		// このメソッドからリターンした後、ブラウザにはステータス500を" + lf);
		line.append("		// 返します。" + lf);
		line.append("	}" + lf);
		line.append(lf);
		line.append("	/**" + lf);
		line.append("	 * 不正呼び出しの検出通知。" + lf);
		line.append("	 * @param ir 検出内容。" + lf);
		line.append("	 * @param req リクエスト。" + lf);
		line.append("	 * @param from 遷移元ページ。" + lf);
		line.append("	 * @param to 遷移先ページ。" + lf);
		line.append("	 * @return 処理の変更指示。nullなら、通常通りに動作します。" + lf);
		line.append("	 */" + lf);
		line.append("	public Forward onIllegalRequest( IllegalRequest ir, RequestParameter req, Page from, Page to ){" + lf);
		line.append("		// nullを返せば、通常と同じ処理がなされます。" + lf);
		line.append("		// fromやtoの内容により、処理の中断が必要であれば、null以外の" + lf);
		line.append("		// 遷移先を返して下さい。" + lf);
		line.append("		// 遷移先ページを指定すると、input()は呼ばれず、output()を" + lf);
		line.append("		// コールします。" + lf);
		line.append("		return null;" + lf);
		line.append("	}" + lf);
		line.append(lf);
		line.append("	/**" + lf);
		line.append("	 * 接続制限数を返す。" + lf);
		line.append("	 * @return 0以下なら無制限。1以上なら制限する。" + lf);
		line.append("	 */" + lf);
		line.append("	public int getRequestMaxCount() {" + lf);
		line.append("		// 同時リクエスト数を制限する場合は、0より大きな値を返して下さい。" + lf);
		line.append("		// 同時接続数がそれを超過するとステータス503を返します。" + lf);
		// Emitting 0 leaves the limit off, because the generated javadoc treats 0 or less as
		// unlimited and anything above it as a cap beyond which 503 is returned.
		line.append("		return 0;" + lf);
		line.append("	}" + lf);
		line.append(lf);
		line.append("	/**" + lf);
		line.append("	 * PRGパターン遷移の使用。" + lf);
		line.append("	 * @return true:PRGパターンを使用、false:通常のPOST遷移。" + lf);
		line.append("	 */" + lf);
		line.append("	public boolean isPRG() {" + lf);
		line.append("		// SSLアクセラレータ使用時など、元のURLが取得不可能な状況となる場合は" + lf);
		line.append("		// false を返して下さい。" + lf);
		// PRG is on by default, and the embedded comment asks for false where the original URL
		// cannot be recovered.
		line.append("		return true;" + lf);
		line.append("	}" + lf);
		line.append("}" + lf);
		line.append(lf);

		// The returned text ends with an extra blank line after the class's closing brace.
		return line.toString();
	}
}
