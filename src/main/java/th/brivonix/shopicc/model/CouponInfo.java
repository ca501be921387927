/*
 * Holds one coupon as plain fields with getters and setters. The use fields (usedFlag, useCode,
 * useName, useDate, useAt) describe a redemption once one happens. Serializable lets the whole
 * object travel as an Intent extra and be read back with getSerializableExtra. No setter checks or
 * converts its value, so the object holds exactly what the caller put in.
 */
package th.brivonix.shopicc.model;

import java.io.Serializable;

/**
 * One coupon as the server sends it and the coupons table keeps it. It travels to
 * CouponDetailsActivity inside an Intent.
 */
public class CouponInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after changes that leave the
	 * fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String unid;
	private String code;
	private String offer;
	private String expireDate;
	private String title;
	private String description;
	private String imgUrl;
	private String date;
	/**
	 * A value of 0 means the coupon has no time limit, and getTimeUseDisplay then gives an empty
	 * string.
	 */
	private int timeUse;
	/**
	 * The tests store 0 for an unused coupon and 1 for a used one.
	 */
	private int usedFlag;
	private String useCode;
	private String useName;
	private String useDate;
	private String useAt;

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOffer() {
		return offer;
	}

	public void setOffer(String offer) {
		this.offer = offer;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getTimeUse() {
		return timeUse;
	}

	public void setTimeUse(int timeUse) {
		this.timeUse = timeUse;
	}

	/**
	 * The time limit as shown in alert_message_confirm_use_coupon_format, or "" when the coupon
	 * has none.
	 */
	public String getTimeUseDisplay() {
		// For example, timeUse 15 gives "15" and 0 gives "", so a missing limit never prints as
		// "0".
		return timeUse == 0 ? "" : String.valueOf(timeUse);
	}

	public int getUsedFlag() {
		return usedFlag;
	}

	public void setUsedFlag(int usedFlag) {
		this.usedFlag = usedFlag;
	}

	public String getUseCode() {
		return useCode;
	}

	public void setUseCode(String useCode) {
		this.useCode = useCode;
	}

	public String getUseName() {
		return useName;
	}

	public void setUseName(String useName) {
		this.useName = useName;
	}

	public String getUseDate() {
		return useDate;
	}

	public void setUseDate(String useDate) {
		this.useDate = useDate;
	}

	public String getUseAt() {
		return useAt;
	}

	public void setUseAt(String useAt) {
		this.useAt = useAt;
	}

	@Override
	public String toString() {
		// The ints print through %s as decimal text, and any null String field prints as "null"
		// instead of failing.
		return String.format("unid: %s, offer: %s, title: %s, expire: %s, timeuse: %s, used: %s",
				unid, offer, title, expireDate, timeUse, usedFlag);
	}
}
