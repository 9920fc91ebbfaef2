/*
 * Gson request body carrying email, password and an optional client_id under those JSON names,
 * filled only through setters.
 */
package com.pelrinex.print.oauth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginParams {
	@SerializedName("email")
	@Expose
	private String email;
	@SerializedName("password")
	@Expose
	private String password;
	@SerializedName("client_id")
	@Expose
	private String clientId;
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setClientId(String clientId){
		this.clientId = clientId;
	}
}
