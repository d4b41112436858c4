/*
 * Unlike the real service, sign-in ignores the mode argument, createFriendship ignores follow, and
 * status ids are counted from 1 across one list shared by every account.
 */
package weibo4andriod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Weibo service's client: the service can't be reached here, so this replaces it
 * in the process. Signing in takes any non-empty user name and password; posts and friends are kept
 * per account for as long as this object lives.
 */
public class Weibo {

	public static final String CONSUMER_KEY = "placeholder-consumer-key";
	public static final String CONSUMER_SECRET = "placeholder-consumer-secret";

	private final Map<String, List<User>> friendsByAccount = new HashMap<String, List<User>>();
	private final List<Status> posts = new ArrayList<Status>();
	private String account;

	public synchronized void getXAuthAccessToken(String userName, String password, String mode)
			throws WeiboException {
		account = null;
		if (userName == null || userName.length() == 0 || password == null
				|| password.length() == 0) {
			throw new WeiboException("user name and password are required");
		}
		account = userName;
	}

	public synchronized Status updateStatus(String text) throws WeiboException {
		return post(text, null, null);
	}

	public synchronized Status updateStatus(String text, double latitude, double longitude)
			throws WeiboException {
		return post(text, latitude + "," + longitude, null);
	}

	public synchronized Status uploadStatus(String text, File image) throws WeiboException {
		if (!image.isFile()) {
			throw new WeiboException("no such image: " + image);
		}
		return post(text, null, image.getName());
	}

	public synchronized User createFriendship(String name, boolean follow) throws WeiboException {
		User user = new User(name);
		friends().add(user);
		return user;
	}

	public synchronized List<User> getFriendsStatuses(Paging paging) throws WeiboException {
		List<User> friends = friends();
		return new ArrayList<User>(friends.subList(0, Math.min(paging.getCount(), friends.size())));
	}

	/** The posts made so far, oldest first. */
	public synchronized List<Status> getPosts() {
		return new ArrayList<Status>(posts);
	}

	private Status post(String text, String geo, String image) throws WeiboException {
		checkSignedIn();
		Status status = new Status(posts.size() + 1, text, geo, image);
		posts.add(status);
		return status;
	}

	private List<User> friends() throws WeiboException {
		checkSignedIn();
		List<User> friends = friendsByAccount.get(account);
		if (friends == null) {
			friends = new ArrayList<User>();
			friendsByAccount.put(account, friends);
		}
		return friends;
	}

	private void checkSignedIn() throws WeiboException {
		if (account == null) {
			throw new WeiboException("not signed in");
		}
	}
}
