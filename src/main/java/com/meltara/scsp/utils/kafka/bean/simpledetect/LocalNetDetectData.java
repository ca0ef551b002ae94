/*
 * Holds one set of local-network detection readings as a mutable bean, with a getter and setter
 * per field and no logic beyond plain assignment; it extends the base class, so it also carries
 * the inherited detector code and is Serializable.
 */
package com.meltara.scsp.utils.kafka.bean.simpledetect;

public class LocalNetDetectData extends SimpleDetectBaseData {
	
	/**
	 * All fields here are ints that default to 0, so a reading never set cannot be told apart from
	 * a real zero.
	 */
	private int linkType;
	private int wifiStrength;
	private int wifiDisturb;
	private int delayTime;
	private int shake;
	private int lostRate;
	private int linkState;
	/**
	 * These three codes sit beside the inherited detectorCode, and no setter ties them together,
	 * so each must be set on its own.
	 */
	private int strengthDetectorCode;
	private int disturbDetectorCode;
	private int localDetectorCode;
	
	public int getLinkType() {
		return linkType;
	}
	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}
	public int getWifiStrength() {
		return wifiStrength;
	}
	public void setWifiStrength(int wifiStrength) {
		this.wifiStrength = wifiStrength;
	}
	public int getWifiDisturb() {
		return wifiDisturb;
	}
	public void setWifiDisturb(int wifiDisturb) {
		this.wifiDisturb = wifiDisturb;
	}
	public int getDelayTime() {
		return delayTime;
	}
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
	public int getShake() {
		return shake;
	}
	public void setShake(int shake) {
		this.shake = shake;
	}
	public int getLostRate() {
		return lostRate;
	}
	public void setLostRate(int lostRate) {
		this.lostRate = lostRate;
	}
	public int getLinkState() {
		return linkState;
	}
	public void setLinkState(int linkState) {
		this.linkState = linkState;
	}
	public int getStrengthDetectorCode() {
		return strengthDetectorCode;
	}
	public void setStrengthDetectorCode(int strengthDetectorCode) {
		this.strengthDetectorCode = strengthDetectorCode;
	}
	public int getDisturbDetectorCode() {
		return disturbDetectorCode;
	}
	public void setDisturbDetectorCode(int disturbDetectorCode) {
		this.disturbDetectorCode = disturbDetectorCode;
	}
	public int getLocalDetectorCode() {
		return localDetectorCode;
	}
	public void setLocalDetectorCode(int localDetectorCode) {
		this.localDetectorCode = localDetectorCode;
	}
	
}
