/*
 * Wraps an XML-RPC client for a JIRA server, logging in once when built and keeping the returned
 * token. userExecute inserts that token as the first argument of any command, so userExecute(cmd,
 * "a", "b") sends token, "a", "b"; logout sends the token alone. Both pass through execute, which
 * forwards arguments unchanged.
 */
package com.lorvidor.development.jira.support;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.ArrayUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class JiraExecuter {

	private XmlRpcClient rpcClient;
	private String loginToken;

	public JiraExecuter(String rpcUrl, String username, String password) throws MalformedURLException, XmlRpcException {
		super();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(rpcUrl));
		config.setEncoding("euc-kr");
		
		rpcClient = new XmlRpcClient();
		rpcClient.setConfig(config);
		
		loginToken = (String) execute("jira1.login", username, password);
	}
	
	//close login
	public Boolean logout() throws XmlRpcException{
		return (Boolean) execute("jira1.logout", loginToken);
	}
	
	//do command
	public Object userExecute(String command, String... values) throws XmlRpcException{
		return execute(command, (String[])ArrayUtils.add(values, 0, loginToken));
	}
	
	/**
	 * no login token pre-append
	 */
	private Object execute(String command, String... values) throws XmlRpcException{
		return rpcClient.execute(command, values);
	}
	
}
