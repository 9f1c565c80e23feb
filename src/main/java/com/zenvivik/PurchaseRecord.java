/*
 * Holds one in-app purchase and renders it as text. Each field starts from a placeholder value, so
 * a field that was never set still appears in the text form. Callers fill the fields through
 * setters, and toString then joins referer id, order id, product id, purchase time, purchase state
 * and payload as key=value pairs separated by "&". The signature and the purchase flag are stored
 * beside these fields but are not part of that text. isPurchased reads the flag, not
 * purchaseState.
 */
package com.zenvivik;

public final class PurchaseRecord {
	
	/**
	 * Unlike the other text fields, this one has no placeholder and starts as null.
	 */
	private String signature;
	private String refererId = NO_REFERER_ID;
	private String orderId = NO_ORDER_ID;
	private String productId = NO_PRODUCT_ID;
	private String purchaseTime = NO_PURCHASE_TIME;
	/**
	 * -1 marks a state that was never set and is written out as-is by toString.
	 */
	private int purchaseState = NO_PURCHASE_STATE;
	private String developerPayload = EMPTY_STRING;

	/**
	 * Kept apart from purchaseState and read only by isPurchased; its default of 0 equals
	 * STATE_PENDING.
	 */
	private int purchaseFlag;

	private static final String REFERER_ID_KEY = "referer_id";
	private static final String ORDER_ID_KEY = "order_id";
	private static final String PRODUCT_ID_KEY = "product_id";
	private static final String PURCHASE_TIME_KEY = "purchase_time";
	private static final String PURCHASE_STATE_KEY = "purchase_state";
	private static final String DEVELOPER_PAYLOAD_KEY = "developer_payload";
	private static final String NO_REFERER_ID = "no_referer_id";
	private static final String NO_ORDER_ID = "no_order_id";
	private static final String NO_PRODUCT_ID = "no_product_id";
	private static final String NO_PURCHASE_TIME = "no_purchase_time";
	private static final int NO_PURCHASE_STATE = -1;
	private static final String EMPTY_STRING = "";	
	private static final int STATE_PENDING = 0;
	private static final int STATE_PURCHASED = 1;
	
	/**
	 * Restores every placeholder default except signature and purchaseFlag, which keep their
	 * current values.
	 */
	private void resetFields() {
		
		this.refererId = PurchaseRecord.NO_REFERER_ID;
		this.orderId = PurchaseRecord.NO_ORDER_ID;
		this.productId = PurchaseRecord.NO_PRODUCT_ID;
		this.purchaseTime = PurchaseRecord.NO_PURCHASE_TIME;
		this.purchaseState = PurchaseRecord.NO_PURCHASE_STATE;
		this.developerPayload = PurchaseRecord.EMPTY_STRING;
		
	}

	private String getRefererId() { return this.refererId; }
	private String getProductId() { return this.productId; }
	private String getPurchaseTime() { return this.purchaseTime; }
	private int getPurchaseState() { return this.purchaseState; }
	private String getDeveloperPayload() { return this.developerPayload; }

	public final String getOrderId() { return this.orderId; }
	public final void setPurchaseState(int purchaseState) { this.purchaseState = purchaseState; }
	public final void setRefererId(String refererId) { this.refererId = refererId; }
	public final void setPurchaseFlag(int purchaseFlag) { this.purchaseFlag = purchaseFlag; }	
	public final void setOrderId(String orderId) { this.orderId = orderId; }
	/**
	 * True only when the flag equals 1, so a record whose flag was never set reports false.
	 */
	public final boolean isPurchased() { return purchaseFlag == PurchaseRecord.STATE_PURCHASED; }
	public final String getSignature() { return this.signature; }
	public final void setProductId(String productId) { this.productId = productId; }
	public final void setPurchaseTime(String purchaseTime) { this.purchaseTime = purchaseTime; }
	
	/**
	 * A null payload is ignored and the field keeps its previous value, which starts as the empty
	 * string.
	 */
	public final void setDeveloperPayload(String developerPayload) {

		if(developerPayload != null)
			this.developerPayload = developerPayload;
		
	}
	
	public final void setSignature(String signature) { this.signature = signature; }

	@Override
	public final String toString() {
		
		// Values are appended without escaping. Example: with only order id "A1" set, the result
		// is
		// "referer_id=no_referer_id&order_id=A1&product_id=no_product_id&purchase_time=no_purchase_time&purchase_state=-1&developer_payload=".
		StringBuilder purchaseText = new StringBuilder();

		purchaseText.append(PurchaseRecord.REFERER_ID_KEY + "=");
		purchaseText.append(refererId);

		purchaseText.append("&" + PurchaseRecord.ORDER_ID_KEY + "=");
		purchaseText.append(orderId);

		purchaseText.append("&" + PurchaseRecord.PRODUCT_ID_KEY + "=");
		purchaseText.append(productId);

		purchaseText.append("&" + PurchaseRecord.PURCHASE_TIME_KEY + "=");
		purchaseText.append(purchaseTime);

		purchaseText.append("&" + PurchaseRecord.PURCHASE_STATE_KEY + "=");
		purchaseText.append(purchaseState);

		purchaseText.append("&" + PurchaseRecord.DEVELOPER_PAYLOAD_KEY + "=");
		purchaseText.append(developerPayload);
		
		return purchaseText.toString();
		
	}
	
}
