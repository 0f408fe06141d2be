/*
 * Wraps one printer color configuration with a selection flag; modify replaces the configuration
 * and always clears the selection, so a reused bean starts unselected.
 */
package com.melmerix.bean;

import com.melmerix.Json.PrinterConfigJson;

import java.io.Serializable;

public class ColorBean implements Serializable {

	private PrinterConfigJson printerConfig;
	private boolean bSelect;
	public void modify(PrinterConfigJson printerConfigJson){
		printerConfig = printerConfigJson;
		bSelect = false;
	}
	public PrinterConfigJson getConfig(){
		return printerConfig;
	}
	public void setbSelect(boolean b){
		bSelect = b;
	}
	public boolean isbSelect(){
		return bSelect;
	}
	
}
