package weibo4andriod;

/**
 * Stand-in for the Weibo client's status: one post kept by the in-process Weibo replacement.
 */
public class Status {

	private final long id;
	private final String text;

	public Status(long id, String text) {
		this.id = id;
		this.text = text;
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
