/**
 * Class that defines a ListingEntry and its metadata.
 */
public final class ListingEntry {
	/**
	 * Item id of this <b>ListingEntry</b>.
	 */
	public int itemId;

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
	public int priceWhole;

	/**
	 * Upper bound of the price range shown in the label.
	 */
	public int priceFraction;

	public byte currentState;

	public byte targetState;

	public int quantity;

	public int maxQuantity;

	public long timestamp;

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
	private String newLineSuffix = " NL";
	
	public ListingEntry(int itemId, byte kind, boolean isFree, String name, int priceWhole, int priceFraction, byte currentState, byte targetState, int quantity, int maxQuantity, long timestamp) {
		this.itemId = itemId;
		this.kind = kind;
		this.isFree = isFree;
		this.name = new StringBuffer(name);
		this.priceWhole = priceWhole;
		this.priceFraction = priceFraction;
		this.currentState = currentState;
		this.targetState = targetState;
		this.quantity = quantity;
		this.maxQuantity = maxQuantity;
		this.timestamp = timestamp;
		computeSortKey();
		buildLabel();
	}

	public final void computeSortKey() {
		// Free entries all share key 1. The others are ordered by negated price first, then by
		// target and current state. For example, price 5, target 2, current 1 gives -500 + 20 + 1
		// = -479.
		sortKey = isFree ? 1 : -priceWhole * 100 + targetState * 10 + currentState;
	}

	public final void buildLabel() {
		// The label reads as a low-to-high range, for example 50 and 100 give "$.50-1".
		label = new StringBuffer(12);
		label.append(currencySymbol);
		appendAmount(priceWhole);
		label.append('-');
		appendAmount(priceFraction);
		if (kind == 1)
			label.append(newLineSuffix);
	}

	private void appendAmount(final int options) {
		// Amounts are in hundredths. Up to 99 they print as cents (5 gives ".05"). From 100 to
		// 99999 they print as whole units, truncated (2550 gives "25"). From 100000 upwards they
		// print in thousands with at most one decimal (250000 gives "2.5K", 200000 gives "2K").
		if (options > 99) {
			if (options >= 100000) {
				final int temp = options / 100000;
				label.append(temp);
				if ((options - temp * 100000) >= 10000) {
					label.append('.');
					label.append((options / 10000) % 10);
				}
				label.append('K');
			} else {
				label.append(options / 100);
			}
		} else {
			label.append('.');
			if (options < 10)
				label.append('0');
			label.append(options);
		}
	}

	public final boolean isAtTarget() {
		if (currentState == targetState) {
			return true;
		}
		return false;
	}

	public final String toString() {
		return new StringBuffer().append(itemId).append(" ").append(kind).append(" ").append(isFree).append(" ").append(name).append(" ").append(priceWhole).append("-").append(priceFraction).append(" ").append(currentState).append("/").append(targetState).toString();
	}
}
