/*
 * Remote view of the person store: add, delete and update answer whether the store changed; search
 * answers the matching person or null.
 */
package edu.jallanex.ooc.beans;

import edu.jallanex.ooc.ui.Person;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PersonSession extends EJBObject {
	boolean add(Person aPerson) throws RemoteException;
	boolean delete(Person aPerson) throws RemoteException;
	Person search(Person aPerson) throws RemoteException;
	boolean update(Person aPerson) throws RemoteException;
}
