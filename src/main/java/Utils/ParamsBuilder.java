/*
 * Fluent wrapper that collects string name/value pairs into one RequestParams, returning itself
 * for chaining.
 */
package Utils;

import com.loopj.android.http.RequestParams;

public class ParamsBuilder
{
	private RequestParams	params;

	public ParamsBuilder(){
		params = new RequestParams();
	}
	
	public RequestParams getParams(){
		return params;
	}
	
	public ParamsBuilder add(String name, String value){
		params.put(name, value);
		return this;
	}
	
	
}
