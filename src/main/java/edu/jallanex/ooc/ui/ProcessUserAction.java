/*
 * Turns form actions on one person record into XML documents for the page. Each instance keeps a
 * single Person, a status message and a remote PersonSession obtained once, in the constructor. An
 * action first copies the request values into the Person and then calls add, search, update or
 * delete on the session. It sets the message and returns either a filled form, an empty form or a
 * report built from the current Person. Because the Person and message persist between calls, each
 * result depends on the actions before it, such as an earlier search.
 */
package edu.jallanex.ooc.ui;

import edu.jallanex.ooc.beans.PersonSession;
import edu.jallanex.ooc.beans.PersonSessionHome;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class ProcessUserAction {

	/**
	 * The single record every action works on: buildPerson overwrites its fields in place, search
	 * may replace the whole object, and formFilled and report render it.
	 */
	private Person aPerson;
	/**
	 * Status text that each action sets just before building its XML; it is inserted into the
	 * output as is, without escaping.
	 */
	private String message;
	private PersonSession session;
	private String type;
	
/**
 * The session is looked up here, so each instance makes one naming lookup when it is created.
 */
public ProcessUserAction(String type) {
	this.type = type;
	this.aPerson = new Person();
	buildSession();
}
/**
 * Whatever the outcome, the filled form is returned, so the user sees the values that were
 * submitted alongside the status message.
 */
public String add(Hashtable up) {
	if (! buildPerson(up)) {
		message = "Add failed; error building parameters.";
		return formFilled();
		}
	try {
		if (session.add(aPerson)) {
			message = "Add successful.";
			return formFilled();
		}
		else {
			message = "Add failed.";
			return formFilled();
			}
	}
	catch (Throwable e) {
		System.out.println("Error in processUserAction.add");
		e.printStackTrace();
		message = "Add failed.";
		return formFilled();
	}
}
/**
 * Reads only these seven keys. A missing key gives null from Hashtable.get, and that null is
 * passed to the setter. Every value is cast to String, so a non-String value under one of these
 * keys throws ClassCastException.
 */
public boolean buildPerson(Hashtable up) {
	aPerson.setNameFirst((String) up.get("name_first"));
	aPerson.setNameMiddle((String) up.get("name_middle"));
	aPerson.setNameLast((String) up.get("name_last"));
	aPerson.setAddress((String) up.get("address"));
	aPerson.setCity((String) up.get("city"));
	aPerson.setState((String) up.get("state"));
	aPerson.setZip((String) up.get("zip"));
	return true;
	}
/**
 * Connects to the naming service on localhost port 900 over IIOP and looks up the home by name.
 * The home is narrowed rather than cast because it is a remote IIOP reference. Any failure is only
 * printed, so the session field stays null and later actions end in their catch blocks with a
 * failure message.
 */
public void buildSession() {
	try {
		InitialContext ic;
		
		Properties p = new Properties();
		p.put(Context.PROVIDER_URL, "IIOP://localhost:900/");
		p.put(Context.INITIAL_CONTEXT_FACTORY,"com.ibm.ejs.ns.jndi.CNInitialContextFactory");
		ic = new InitialContext(p);
		    
		Object objref = ic.lookup("edu/jallanex/ooc/beans/PersonSession");
		PersonSessionHome thehome = (PersonSessionHome)javax.rmi.PortableRemoteObject.narrow
		    (objref, PersonSessionHome.class);
		System.out.println("PersonSessionHome ok"); 
		this.session = thehome.create(); 
		}
	catch (Throwable theException) {
		System.out.println("Error in processUserAction.buildSession");
		theException.printStackTrace();
		}
	}
public String clear(Hashtable up) {
	message = "Add data for a person.";
	return formClear();
	}
/**
 * On success the empty form is returned, but aPerson still holds the deleted values, so a
 * following getForm or getReport shows them again.
 */
public String delete(Hashtable up) {
	if (! buildPerson(up)) {
		message = "Delete failed; error building parameters.";
		return formFilled();
	}
	try {
		if (session.delete(aPerson)) {
			message = "Delete successful.";
			return formClear();
		}
		else {
			message = "Delete failed.";
			return formFilled();
		}
	}
	catch (Throwable e) {
		System.out.println("Error in processUserAction.delete");
		e.printStackTrace();
		message = "Delete failed.";
		return formFilled();
	}
}
/**
 * Static and independent of any instance: it has no XML declaration and leaves the message field
 * unchanged.
 */
public static String errorAction() {
	String message = "Error in URL for AddressServlet";
	String xmlString = "<return_report>\n";
	xmlString += "<return_message>" + message + "</return_message>\n";
	xmlString += "</return_report>\n";
	return xmlString;
}
// Escapes XML special characters in a value placed into the generated document.
private static String escapeXml(Object value) {
	String s = String.valueOf(value);
	s = s.replace("&", "&amp;");
	s = s.replace("<", "&lt;");
	s = s.replace(">", "&gt;");
	s = s.replace("\"", "&quot;");
	s = s.replace("'", "&apos;");
	return s;
}
/**
 * Uses only the message; the stored Person is left unchanged, so its values can still reappear
 * through getForm.
 */
public String formClear() {
	String xmlString = "<?xml version='1.0'?>\n";
	xmlString += "<return_form>\n";
	xmlString += "<return_message>" + message + "</return_message>\n";
	xmlString += "<form_person>\n";
	xmlString += "<form_item>\n";
	xmlString += "<name_first></name_first>\n";
	xmlString += "<name_middle></name_middle>\n";
	xmlString += "<name_last></name_last>\n";
	xmlString += "<address></address>\n";
	xmlString += "<city></city>\n";
	xmlString += "<state></state>\n";
	xmlString += "<zip></zip>\n";
	xmlString += "</form_item>\n";
	xmlString += "</form_person>\n";
	xmlString += "</return_form>\n";
	return xmlString;
}
public String formFilled() {
	String xmlString = "<?xml version='1.0'?>\n";
	xmlString += "<return_form>\n";
	xmlString += "<return_message>" + message + "</return_message>\n";
	xmlString += "<form_person>\n";
	xmlString += "<form_item>\n";
	xmlString += "<name_first>" + escapeXml(aPerson.getNameFirst()) + "</name_first>\n";
	xmlString += "<name_middle>" + escapeXml(aPerson.getNameMiddle()) + "</name_middle>\n";
	xmlString += "<name_last>" + escapeXml(aPerson.getNameLast()) + "</name_last>\n";
	xmlString += "<address>" + escapeXml(aPerson.getAddress()) + "</address>\n";
	xmlString += "<city>" + escapeXml(aPerson.getCity()) + "</city>\n";
	xmlString += "<state>" + escapeXml(aPerson.getState()) + "</state>\n";
	xmlString += "<zip>" + escapeXml(aPerson.getZip()) + "</zip>\n";
	xmlString += "</form_item>\n";
	xmlString += "</form_person>\n";
	xmlString += "</return_form>\n";
	return xmlString;
}
/**
 * Does not read the request values; it shows whatever aPerson holds from earlier actions.
 */
public String getForm(Hashtable up) {
	message = "Data for a person.";
	return formFilled();
	}
public String getReport(Hashtable up) {
	message = "Data for a person.";
	return report();
}
public String initialContact() {
	message = "Welcome.\n";
	message += "Add data for a person.";
	return formClear();
}
/**
 * Unlike errorAction, this starts with an XML declaration and overwrites the message field.
 */
public String nullAction() {
	String xmlString = "<?xml version='1.0'?>\n";
	message = "No action specified for AddressServlet";
	xmlString += "<return_report>\n";
	xmlString += "<return_message>" + message + "</return_message>\n";
	xmlString += "</return_report>\n";
	return xmlString;
}
public String quit(Hashtable up) {
	message = "Ending session";
	return report();
	}
/**
 * Uses the same fields as formFilled, wrapped in report elements so the stylesheet can render them
 * as a report instead of an editable form.
 */
public String report() {
	String xmlString = "<?xml version='1.0'?>\n";
	xmlString += "<return_report>\n";
	xmlString += "<return_message>" + message + "</return_message>\n";
	xmlString += "<report_person>\n";
	xmlString += "<report_item>\n";
	xmlString += "<name_first>" + escapeXml(aPerson.getNameFirst()) + "</name_first>\n";
	xmlString += "<name_middle>" + escapeXml(aPerson.getNameMiddle()) + "</name_middle>\n";
	xmlString += "<name_last>" + escapeXml(aPerson.getNameLast()) + "</name_last>\n";
	xmlString += "<address>" + escapeXml(aPerson.getAddress()) + "</address>\n";
	xmlString += "<city>" + escapeXml(aPerson.getCity()) + "</city>\n";
	xmlString += "<state>" + escapeXml(aPerson.getState()) + "</state>\n";
	xmlString += "<zip>" + escapeXml(aPerson.getZip()) + "</zip>\n";
	xmlString += "</report_item>\n";
	xmlString += "</report_person>";
	xmlString += "</return_report>\n";
	return xmlString;
}
/**
 * On a hit, the returned Person replaces aPerson, so later form, report, update and delete calls
 * act on the found record. On a miss, aPerson keeps the submitted criteria.
 */
public String search(Hashtable up) {
	if (! buildPerson(up)) {
		message = "Search failed; error building parameters.";
		return formFilled();
	}
	try {
		Person p = session.search(aPerson);
	    if (p != null) {
		    message = "Search successful.";
		    aPerson = p;
		    return formFilled();
	    }
	    else {
		    message = "Search unsuccessful.";
		    return formFilled();
	    }
	}
	catch (Throwable e) {
		System.out.println("Error in processUserAction.search");
		e.printStackTrace();
		message = "Search failed.";
		return formFilled();
	}
}
/**
 * The submitted values replace aPerson before the update, so the filled form returned shows what
 * was sent, whatever the result.
 */
public String update(Hashtable up) {
	if (! buildPerson(up)) {
        	message = "Update failed; error building parameters.";
        	return formFilled();
        }
	try {
		if (session.update(aPerson)) {
		    	message = "Update successful.";
		    	return formFilled();
	    	}
		else {
		    	message = "Update failed.";
		    	return formFilled();
		    	}
		}
	catch (Throwable e) {
		System.out.println("Error in processUserAction.update");
		e.printStackTrace();
		message = "Update failed.";
		return formFilled();
		}
	}
}
