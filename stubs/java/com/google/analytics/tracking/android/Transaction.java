package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v2's e-commerce transaction, with the builders the SDK calls. It
 * keeps what it is given as text for the tracker's hit.
 */
public class Transaction {

	private final StringBuilder text;

	private Transaction(StringBuilder text) {
		this.text = text;
	}

	public void addItem(Item item) {
		text.append(" | item ").append(item.text);
	}

	@Override
	public String toString() {
		return text.toString();
	}

	public static class Builder {
		private final StringBuilder text;

		public Builder(String transactionId, long totalCostInMicros) {
			text = new StringBuilder(transactionId + " | total " + totalCostInMicros);
		}

		public Builder setAffiliation(String affiliation) {
			text.append(" | affiliation ").append(affiliation);
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			text.append(" | shipping ").append(shippingCostInMicros);
			return this;
		}

		public Transaction build() {
			// The built Transaction shares this StringBuilder, so a setter called after build
			// still changes its text, unlike Google Analytics v2, whose Transaction keeps its own
			// values.
			return new Transaction(text);
		}
	}

	public static class Item {
		private final StringBuilder text;

		private Item(StringBuilder text) {
			this.text = text;
		}

		public static class Builder {
			private final StringBuilder text;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				text = new StringBuilder(sku + " " + name + " " + priceInMicros + " x" + quantity);
			}

			public Builder setProductCategory(String productCategory) {
				text.append(" ").append(productCategory);
				return this;
			}

			public Item build() {
				return new Item(text);
			}
		}
	}
}
