package weibo4andriod;

/**
 * Stand-in for the Weibo client's status: one post kept by the in-process Weibo replacement.
 */
public class Status {

	private final long id;
	private final String text;
	private final String geo;
	private final String image;

	/** geo is "latitude,longitude" and image the picture's file name; either may be null. */
	public Status(long id, String text, String geo, String image) {
		this.id = id;
		this.text = text;
		this.geo = geo;
		this.image = image;
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getGeo() {
		return geo;
	}

	public String getImage() {
		return image;
	}
}
