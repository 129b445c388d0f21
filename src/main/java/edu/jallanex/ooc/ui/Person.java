/*
 * Holds one person's names and address as strings, Serializable because the remote calls copy it.
 * Fields start empty, not null, but the setters accept null, so the bean reads every field through
 * its null-to-empty helper.
 */
package edu.jallanex.ooc.ui;

import java.io.Serializable;

public class Person implements Serializable {

	/**
	 * Because the defaults are empty, a fresh Person used as a search pattern matches any stored
	 * person.
	 */
	private String nameFirst = "";
	private String nameMiddle = "";
	private String nameLast = "";
	private String address = "";
	private String city = "";
	private String state = "";
	private String zip = "";

public String getAddress() {
	return address;
}
public String getCity() {
	return city;
}
public String getNameFirst() {
	return nameFirst;
}
public String getNameLast() {
	return nameLast;
}
public String getNameMiddle() {
	return nameMiddle;
}
public String getState() {
	return state;
}
public String getZip() {
	return zip;
}
public void setAddress(String address) {
	this.address = address;
}
public void setCity(String city) {
	this.city = city;
}
public void setNameFirst(String nameFirst) {
	this.nameFirst = nameFirst;
}
public void setNameLast(String nameLast) {
	this.nameLast = nameLast;
}
public void setNameMiddle(String nameMiddle) {
	this.nameMiddle = nameMiddle;
}
public void setState(String state) {
	this.state = state;
}
public void setZip(String zip) {
	this.zip = zip;
}
}
