/*
 * Serializable user account record: id, user and nick names, mobile, email, head icon, sex, active
 * flag, password, age, default printer id, errorCode and a list of UserPrinterJson entries.
 */
package com.melmerix.Json;

import java.io.Serializable;
import java.util.List;

public class UserJson implements Serializable{
	public int id;
	public String userName;
	public String mobile;
	public int headIndex;
	public String headIconPath;
	public String nickName;
	public String sex;
	public boolean isActive;
	public String email;	
	public String password;
	public int age;
	public int defaultPrinterId;
	public int errorCode;
	public List<UserPrinterJson> printers;
}
