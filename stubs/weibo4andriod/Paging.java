package weibo4andriod;

/**
 * Stand-in for the Weibo client's paging: how many entries one call returns at most.
 */
public class Paging {

	private int count = 20;

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
