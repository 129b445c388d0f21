/*
 * Home interface whose create() answers a new PersonSession remote object.
 */
package edu.jallanex.ooc.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PersonSessionHome extends EJBHome {
	PersonSession create() throws CreateException, RemoteException;
}
