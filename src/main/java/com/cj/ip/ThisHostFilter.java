package com.cj.ip;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
This is a servlet filter, which can be used to limit the client Internet addresses.
Requests from addresses which are neither listed in the <tt>host</tt> parameter nor 127.0.0.1
are answered with 403; request URIs matching the <tt>exclude</tt> regexp are not checked.
The definitions of <tt>filter</tt> and <tt>filter-mapping</tt> elements in web.xml are the next:

<filter>
<filter-name>hostfilter</filter-name>
<display-name>hostfilter</display-name>
<description>Stops access from any external hosts</description>
<filter-class>com.cj.ip.ThisHostFilter</filter-class>
<init-param>
<param-name>host</param-name>
<param-value>10.147.229.2</param-value>
</init-param>
</filter>

<filter-mapping>
<filter-name>hostfilter</filter-name>
<url-pattern>/jsp/*</url-pattern>
</filter-mapping>
**/
public class ThisHostFilter implements Filter {
	private static final String VERSION="ver. 1.2";	
	private static final String CPR="(c) Example Vendor mailto:info@vendor.example";
	private static final String HOST="host";// the accepted hosts, comma-separated
	private static final String LOCALHOST="127.0.0.1";
	private static final String EXCLUDE="exclude";// the regexp which defines the exclude request patters
	private FilterConfig config;// the config which allows us to retrieve the parameters
    /**
     * Belongs to each instance of the filter: once this instance runs init or
     * setFilterConfig, setFilterConfig on this instance does nothing.
     */
    private boolean no_init=true;// the flag of service initializing
    private String excluded;// the regexp of the excluded patterns
    private Pattern pExcluded;// the precompiled variant
    
	/** the method is presented for the compatibility with the filter specification */
	public void init(FilterConfig config) throws ServletException{
		this.config=config;
		no_init=false;
		// getting the regexp which defines the urls not processed by the filter
		if((excluded=config.getInitParameter(EXCLUDE))!=null){
			// Compiled once here so that each request only runs the matcher.
			pExcluded=Pattern.compile(excluded);
		}
		System.out.println("ThisHost filter "+CPR+" "+VERSION);
	}
	public void destroy(){
		config=null;
	}
	public FilterConfig getFilterConfig(){
		return config;
	}
	/** the container can use the method to preinit the filter, but it doesn't matter -
	the filter is able to work in the self-init mode as well */
	public void setFilterConfig(FilterConfig config){
		// Only the first call takes effect, and only if init has not run first.
		if(no_init){
			no_init=false;
			this.config=config;
			if((excluded=config.getInitParameter(EXCLUDE))!=null){
				pExcluded=Pattern.compile(excluded);
			}
			System.out.println("ThisHost filter "+CPR+" "+VERSION);
		}
	}
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException{
		String remoteAddr=request.getRemoteAddr();
		// The cast assumes an HTTP request, since the URI is only available there.
		if(excluded(((HttpServletRequest)request).getRequestURI())/*excluded?*/){
			// yes, making no IP checks
			chain.doFilter(request,response);
		}else{
			// obtaining the parameter list from initParameters
			String host=config.getInitParameter(HOST);
			String allowed=host==null?LOCALHOST:host+","+LOCALHOST;
			// the address must equal one of the listed entries
			boolean listed=false;
			for(String item:allowed.split(",")){
				// Entries are trimmed to allow spaces after commas; the comparison is exact string
				// equality, so ranges and host names are not matched.
				if(item.trim().equals(remoteAddr)){
					listed=true;
					break;
				}
			}
			if(listed){// allowed;
				chain.doFilter(request,response);
			}else{
				((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN/*403*/,"The usage is disabled");
			}
		}
	}
	private boolean excluded(String uri){
		if(uri!=null && excluded!=null){
			// matches() needs the whole URI to fit the regexp, not just a part of it.
			return pExcluded.matcher(uri).matches();
		}else{
			return false;
		}
	}
}
