/**
 * Class that defines a ListingEntry and its metadata.
 */
public final class ListingEntry {
	/**
	 * Item id of this <b>ListingEntry</b>.
	 */
	public int tableId;

	/**
	 * Category of this <b>ListingEntry</b>.
	 */
	public int kind;

	public boolean isFree;

	/**
	 * The name of the <b>ListingEntry</b>.
	 */
	public StringBuffer name;

	/**
	 * Lower bound of the price range shown in the label.
	 */
	public int lowPrice;

	/**
	 * Upper bound of the price range shown in the label.
	 */
	public int highPrice;

	public byte playerCount;

	public byte seatCount;

	public int handsPerHour;

	public int flopPercent;

	public long averagePot;

	/**
	 * Formatted price range label.
	 */
	public StringBuffer label;

	/**
	 * Sort key; free entries get 1.
	 */
	public long sortKey;

	/**
	 * Currency symbol prefixed to the label.
	 */
	private String currencySymbol = "$";

	/**
	 * Suffix appended to the label when kind is 1.
	 */
	private String noLimitSuffix = " NL";
	
	public ListingEntry(int tableId, byte kind, boolean isFree, String name, int lowPrice, int highPrice, byte playerCount, byte seatCount, int handsPerHour, int flopPercent, long averagePot) {
		this.tableId = tableId;
		this.kind = kind;
		this.isFree = isFree;
		this.name = new StringBuffer(name);
		this.lowPrice = lowPrice;
		this.highPrice = highPrice;
		this.playerCount = playerCount;
		this.seatCount = seatCount;
		this.handsPerHour = handsPerHour;
		this.flopPercent = flopPercent;
		this.averagePot = averagePot;
		computeSortKey();
		buildLabel();
	}

	public final void computeSortKey() {
		// Free entries all share key 1. The others are ordered by negated price first, then by
		// seat count and player count. For example, price 5, 2 seats, 1 player gives -500 + 20 + 1
		// = -479.
		sortKey = isFree ? 1 : -lowPrice * 100 + seatCount * 10 + playerCount;
	}

	public final void buildLabel() {
		// The label reads as a low-to-high range, for example 50 and 100 give "$.50-1".
		label = new StringBuffer(12);
		label.append(currencySymbol);
		appendAmount(lowPrice);
		label.append('-');
		appendAmount(highPrice);
		if (kind == 1)
			label.append(noLimitSuffix);
	}

	private void appendAmount(final int amount) {
		// Amounts are in hundredths. Up to 99 they print as cents (5 gives ".05"). From 100 to
		// 99999 they print as whole units, truncated (2550 gives "25"). From 100000 upwards they
		// print in thousands with at most one decimal (250000 gives "2.5K", 200000 gives "2K").
		if (amount > 99) {
			if (amount >= 100000) {
				final int thousands = amount / 100000;
				label.append(thousands);
				if ((amount - thousands * 100000) >= 10000) {
					label.append('.');
					label.append((amount / 10000) % 10);
				}
				label.append('K');
			} else {
				label.append(amount / 100);
			}
		} else {
			label.append('.');
			if (amount < 10)
				label.append('0');
			label.append(amount);
		}
	}

	public final boolean isFull() {
		if (playerCount == seatCount) {
			return true;
		}
		return false;
	}

	public final String toString() {
		return new StringBuffer().append(tableId).append(" ").append(kind).append(" ").append(isFree).append(" ").append(name).append(" ").append(lowPrice).append("-").append(highPrice).append(" ").append(playerCount).append("/").append(seatCount).toString();
	}
}
