/*
 * Holds one parsed server response: its code, message, lucky URL and the coupons in the order they
 * were added. RequestCouponAsyncTask fills it and then reads it back to update preferences and the
 * database.
 */
package th.brivonix.shopicc.model;

import java.util.ArrayList;
import java.util.List;

public class ServerCouponData {
	private int code;
	private String codeMessage;
	private String luckyUrl;
	/**
	 * getCoupons returns this same list rather than a copy, so later addCoupons calls show up in
	 * any list already returned.
	 */
	private List<CouponInfo> coupons;
	
	public ServerCouponData() {
		coupons = new ArrayList<CouponInfo>();
	}
	
	public int getCode() {
		return code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public String getCodeMessage() {
		return codeMessage;
	}
	
	public void setCodeMessage(String codeMessage) {
		this.codeMessage = codeMessage;
	}
	
	public String getLuckyUrl() {
		return luckyUrl;
	}
	
	public void setLuckyUrl(String luckyUrl) {
		this.luckyUrl = luckyUrl;
	}
	
	public List<CouponInfo> getCoupons() {
		return coupons;
	}
	
	public void addCoupons(CouponInfo coupon) {
		coupons.add(coupon);
	}
	
	@Override
	public String toString() {
		// Appends each coupon's toString on its own line after the header fields.
		String cpInfo = "";
		for(CouponInfo cp : coupons) {
			cpInfo += cp.toString() + "\n";
		}
		return String.format("code: %s\ncodeMessage: %s\nluckyUrl: %s\ncpInfo: \n%s", code, codeMessage, luckyUrl, cpInfo);
	}
}
