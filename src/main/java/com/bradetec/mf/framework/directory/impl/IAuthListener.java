package com.bradetec.mf.framework.directory.impl;

import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;

/**
 * Receives the changes of an external authentication source, translated by AuthSource from the
 * events of its management plug-in.
 */
interface IAuthListener
{
	/**
	 * The source was disconnected and is connected again; changes may have been missed meanwhile.
	 */
	void connectionRecovered();



	/**
	 * Users were added or modified.
	 */
	void updateUsers(IPasswordUser[] users);



	/**
	 * Groups were added or modified.
	 */
	void updateGroups(IGroup[] groups);



	/**
	 * Users (isUser true) or groups were deleted.
	 */
	void deletePrincipals(String[] names, boolean isUser);
}
