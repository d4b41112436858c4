package weibo4andriod;

/**
 * Stand-in for the Weibo client's error: what the in-process Weibo replacement throws.
 */
public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
