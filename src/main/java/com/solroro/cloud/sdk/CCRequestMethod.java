/*
 * Fixed set of four HTTP method constants; the private constructor keeps them the only instances,
 * so getTypeString compares by identity.
 */
package com.solroro.cloud.sdk;

public final class CCRequestMethod {
	private CCRequestMethod() {
	}
	public static final CCRequestMethod 
		GET = new CCRequestMethod(),
		POST = new CCRequestMethod(),
		PUT = new CCRequestMethod(),
		DELETE = new CCRequestMethod();
	
	public String getTypeString(){
		return this == GET ? "GET" : 
					this == POST ? "POST" :
						this == PUT ? "PUT" : 
							this == DELETE ? "DELETE" : null;
	}
	
}
