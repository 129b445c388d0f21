/*
 * Carries out PersonSession's four calls on one static Vector, locking it so that each check and
 * its change happen together. add, update and delete find a person by exact name through indexOf.
 * search instead compares all seven fields, lets any empty field of the request match anything,
 * and answers the first stored hit. Null fields count as empty throughout.
 */
package edu.jallanex.ooc.beans;

import edu.jallanex.ooc.ui.Person;

import java.util.Vector;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/*
 * The session bean behind PersonSession. All its instances share one store of persons,
 * kept for the life of the server; a person is known by its first, middle and last name.
 */
public class PersonSessionBean implements SessionBean {
	private static Vector persons = new Vector();

public boolean add(Person aPerson) {
	synchronized (persons) {
		// A name already stored leaves the store unchanged and answers false.
		if (indexOf(aPerson) >= 0)
			return false;
		persons.addElement(aPerson);
		return true;
	}
}
public boolean delete(Person aPerson) {
	synchronized (persons) {
		int i = indexOf(aPerson);
		if (i < 0)
			return false;
		persons.removeElementAt(i);
		return true;
	}
}
public void ejbActivate() {}
public void ejbCreate() {}
public void ejbPassivate() {}
public void ejbRemove() {}
// Answers the index of the stored person of the same name, or -1.
private int indexOf(Person aPerson) {
	for (int i = 0; i < persons.size(); i++) {
		Person p = (Person) persons.elementAt(i);
		if (value(p.getNameFirst()).equals(value(aPerson.getNameFirst()))
				&& value(p.getNameMiddle()).equals(value(aPerson.getNameMiddle()))
				&& value(p.getNameLast()).equals(value(aPerson.getNameLast())))
			return i;
	}
	return -1;
}
// An empty field of the given person matches anything.
private static boolean matches(String given, String stored) {
	// Example: given "" matches a stored "Q"; given "Q" against a stored null compares "Q" with ""
	// and fails.
	return value(given).length() == 0 || value(given).equals(value(stored));
}
public Person search(Person aPerson) {
	synchronized (persons) {
		for (int i = 0; i < persons.size(); i++) {
			Person p = (Person) persons.elementAt(i);
			if (matches(aPerson.getNameFirst(), p.getNameFirst())
					&& matches(aPerson.getNameMiddle(), p.getNameMiddle())
					&& matches(aPerson.getNameLast(), p.getNameLast())
					&& matches(aPerson.getAddress(), p.getAddress())
					&& matches(aPerson.getCity(), p.getCity())
					&& matches(aPerson.getState(), p.getState())
					&& matches(aPerson.getZip(), p.getZip()))
				return p;
		}
		return null;
	}
}
public void setSessionContext(SessionContext ctx) {}
public boolean update(Person aPerson) {
	synchronized (persons) {
		int i = indexOf(aPerson);
		if (i < 0)
			return false;
		// Replaces the whole stored object, so fields left empty in aPerson become empty in the
		// store.
		persons.setElementAt(aPerson, i);
		return true;
	}
}
private static String value(String s) {
	return s == null ? "" : s;
}
}
