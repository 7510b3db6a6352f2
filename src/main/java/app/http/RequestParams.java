/*
 * Holds request parameters: plain name/value pairs in params and uploads in fileParams, which is
 * created for the first file and set back to null when it empties. Depending on how HttpItem sends
 * them, the values become a query string, a form body or multipart fields.
 */
package app.http;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class RequestParams {
	public HashMap<String, Param> params;
	public HashMap<String, Param> fileParams;
	
	
	public RequestParams(){
		this.params=new HashMap<String, Param>();
	}
	
	public String buildUrl(String url){
		if(params.size()!=0){
			StringBuilder sb = new StringBuilder(2048);
			sb.append(url);
			if (url.indexOf('?') > -1) {
				if(url.charAt(url.length()-1)!='&')sb.append('&');
			} else {
				sb.append('?');
			}
			sb.append(URLEncodedUtils.format(this.toPairs(), "UTF-8"));
			url=sb.toString();
		}
		return url;
	}

	public ArrayList<BasicNameValuePair> toPairs() {
		Param pa;
		ArrayList<BasicNameValuePair> list=new ArrayList<BasicNameValuePair>(params.size()+1);
		for (Map.Entry<String, Param> entry : params.entrySet()) {
			pa=entry.getValue();
			list.add(new BasicNameValuePair(pa.name,pa.value));
		}
		return list;
	}
	
	public RequestParams putLong(String k,long v){
		return put(k,String.valueOf(v));
	}
	
	public RequestParams putInt(String k,int v){
		return put(k,String.valueOf(v));
	}
	
	public RequestParams putDouble(String k,double v){
		return put(k,String.valueOf(v));
	}

	/**
	 * A null value removes the key, so put never stores null.
	 */
	public RequestParams put(String k,String v) {
		if(v!=null){
			params.put(k,new Param(k,v));
		}else{
			params.remove(k);
		}
		return this;
	}
	
	public String get(String k){
		Param p=params.get(k);
		return p!=null?p.value:null;
	}
	
	public int getInt(String k,int def){
		String str=get(k);
		// A stored value that does not parse throws NumberFormatException instead of returning
		// def.
		return str!=null?Integer.valueOf(str):def;
	}
	
	public long getLong(String k,long def){
		String str=get(k);
		return str!=null?Long.valueOf(str):def;
	}
	
	public double getDouble(String k,double def){
		String str=get(k);
		return str!=null?Double.valueOf(str):def;
	}

	public RequestParams putFile(String k, File f) {
		return putFile(k, f,null);
	}

	public RequestParams putFile(String k, File f,String type) {
		if(f!=null){
			if(fileParams==null)fileParams=new HashMap<String, Param>();
			// With no type given, the MIME type comes from the file name and is kept as the Param
			// value.
			if(type==null)type=MimeTypes.getMimeType(f.getName());
			fileParams.put(k,new Param(k,f,type));
		}else{
			if(fileParams!=null){
				fileParams.remove(k);
				if(fileParams.size()==0)fileParams=null;
			}
		}
		return this;
	}

	public void clear() {
		this.params.clear();
		if(fileParams!=null){
			fileParams.clear();
			fileParams = null;
		}
		
	}

	public void remove(String key) {
		this.params.remove(key);
	}

	/**
	 * Keys are sorted, and values are appended without URL encoding, unlike in buildUrl.
	 */
	public StringBuilder buildQueryString() {
		StringBuilder sb = new StringBuilder();

		TreeSet<String> treeSet = new TreeSet<String>();
		treeSet.addAll(params.keySet());

		for (String key : treeSet) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key);
			sb.append("=");
			sb.append(params.get(key).value);
		}
		return sb;
	}

	/**
	 * For a file entry, value holds the MIME type and file holds the upload.
	 */
	public static class Param {
		public String name, value;
		public File file;

		public Param(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}
		
		public Param(String name, File value, String mime) {
			super();
			this.name = name;
			this.value=mime;
			this.file=value;
		}
	}
}
