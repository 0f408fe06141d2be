/*
 * Serializable holder for one printer's identity, network and live status values, filled and read
 * through plain accessors with no validation or rules linking fields. No field is transient, so
 * default serialization carries every value, including the last click time and both online flags.
 */
package com.melmerix.bean;

import java.io.Serializable;

//打印机信息
public class PrinterBean implements Serializable {

	String NickName;                    // 打印机昵称
	String Name;                                     //  软件上的打印机名称
	String ModelName;					//打印机型号
	String IP;							//IP
	String SSID;
	int Status;							//工作状态
	int deviceType;						//打印机类型
	/**
	 * Integer id kept apart from the IP and the names; 0 until set.
	 */
	int printer_id;
	int currentTemperature;             // 当前温度
	int printProgress;                  // 打印进度
	/**
	 * 0 until set; no code values are defined here.
	 */
	int errorCode;
	long lastClickTime = 0;
	boolean bExist;			//是否存在
	boolean bIsLocal;		//是否是局域网
	/**
	 * bOnLine and online are separate fields: setbOnLine and isbOnLine use this one, setOnLine and
	 * isOnline use online, and neither updates the other.
	 */
	boolean bOnLine;
	/**
	 * Explicitly false, the same as the default for a boolean field.
	 */
	boolean bTurnOnLamp = false;
	boolean online;
	/**
	 * Kept as a string and never parsed.
	 */
	String version;
	/**
	 * Float stored as given; its accessors keep the same spelling, getZvaule and setZvaule.
	 */
	float Zvaule;
	public void setDeviceType(int _deviceType){
		deviceType = _deviceType;
	}
	public int getDeviceType(){
		return deviceType;
	}
	public void setVersion(String _version){
		version = _version;
	}
	public String getVersion(){
		return version;
	}
	public void setSSID(String _SSID){
		SSID = _SSID;
	}
	public String getSSID(){
		return SSID;
	}
	public void setOnLine(boolean b){
		online = b;
	}
	public boolean isOnline(){
		return online;
	}
	public boolean isbTurnOnLamp() {
		return bTurnOnLamp;
	}
	public void setbTurnOnLamp(boolean bTurnOnLamp) {
		this.bTurnOnLamp = bTurnOnLamp;
	}
	public long getLastClickTime() {
		return lastClickTime;
	}
	public void setLastClickTime(long lastClickTime) {
		this.lastClickTime = lastClickTime;
	}
	public boolean isbIsLocal() {
		return bIsLocal;
	}
	public void setbIsLocal(boolean bIsLocal) {
		this.bIsLocal = bIsLocal;
	}
	public boolean isbOnLine() {
		return bOnLine;
	}
	public void setbOnLine(boolean bOnLine) {
		this.bOnLine = bOnLine;
	}
	public String getModelName() {
		return ModelName;
	}
	public void setModelName(String modelName) {
		ModelName = modelName;
	}
	public String getIP() {
		return IP;
	}
	public void setIP(String iP) {
		IP = iP;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public int getCurrentTemperature() {
		return currentTemperature;
	}
	public void setCurrentTemperature(int currentTemperature) {
		this.currentTemperature = currentTemperature;
	}
	public int getPrintProgress() {
		return printProgress;
	}
	public void setPrintProgress(int printProgress) {
		this.printProgress = printProgress;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public boolean isbExist() {
		return bExist;
	}
	public void setbExist(boolean bExist) {
		this.bExist = bExist;
	}
	public String getNickName() {
		return NickName;
	}
	public void setNickName(String nickName) {
		NickName = nickName;
	}
	public int getPrinter_id() {
		return printer_id;
	}
	public void setPrinter_id(int printer_id) {
		this.printer_id = printer_id;
	}
	public float getZvaule() {
		return Zvaule;
	}
	public void setZvaule(float zvaule) {
		Zvaule = zvaule;
	}
	
	
}
