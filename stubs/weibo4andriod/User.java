package weibo4andriod;

/**
 * Stand-in for the Weibo client's user.
 */
public class User {

	private final String name;

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
