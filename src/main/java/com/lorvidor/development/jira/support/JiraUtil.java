/*
 * Treats every task id as a development task; the argument is never read.
 */
package com.lorvidor.development.jira.support;

public class JiraUtil {

	public static boolean isDevTask(String taskId){
		return true;
	}
}
