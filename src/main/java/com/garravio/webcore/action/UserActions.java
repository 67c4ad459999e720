/*
 * Names of user actions; Common.uploadBehavior sends an action's enum name as the action query
 * parameter.
 */
package com.garravio.webcore.action;

public class UserActions {

	public enum UserActionEnum {
		AppStart
	}
}
