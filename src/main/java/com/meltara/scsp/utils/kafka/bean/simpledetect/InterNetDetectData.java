/*
 * Holds one set of internet-side detection readings as a mutable bean whose fields are read and
 * written only through paired getters and setters; it adds these readings to the detector code
 * inherited from the base class and, through that base, is Serializable.
 */
package com.meltara.scsp.utils.kafka.bean.simpledetect;

public class InterNetDetectData extends SimpleDetectBaseData {

	/**
	 * Int fields start at 0 and dnsConfig at null until their setters run, so an unset reading
	 * looks like a real zero.
	 */
	private int dnsDelay;
	private int delayTime;
	private int shake;
	private int lostRate;
	private String dnsConfig;
	private int internetDetectorCode;
	private int dnsDetectorCode;
	public int getDnsDelay() {
		return dnsDelay;
	}
	public void setDnsDelay(int dnsDelay) {
		this.dnsDelay = dnsDelay;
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
	public String getDnsConfig() {
		return dnsConfig;
	}
	public void setDnsConfig(String dnsConfig) {
		this.dnsConfig = dnsConfig;
	}
	public int getInternetDetectorCode() {
		return internetDetectorCode;
	}
	public void setInternetDetectorCode(int internetDetectorCode) {
		this.internetDetectorCode = internetDetectorCode;
	}
	public int getDnsDetectorCode() {
		return dnsDetectorCode;
	}
	public void setDnsDetectorCode(int dnsDetectorCode) {
		this.dnsDetectorCode = dnsDetectorCode;
	}
	
}
