/*
 * Holds one purchase record: its token, sku, start and end values as longs, and its plan type.
 */
package com.obtato.pop.popapp.data;

public class PurchaseData {

	public String token;
	public String sku;
	public long start;
	public long end;
	public PlanType type;

	public PurchaseData(String token, String sku, long start, long end, PlanType type) {
		this.token = token;
		this.sku = sku;
		this.start = start;
		this.end = end;
		this.type = type;
	}
}
