package weibo4andriod.org.json;

/**
 * Stand-in for the Weibo client's JSON error. The in-process Weibo replacement parses no JSON, so
 * nothing throws it.
 */
public class JSONException extends RuntimeException {
}
