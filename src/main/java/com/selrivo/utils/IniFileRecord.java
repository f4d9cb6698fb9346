/*
 * Holds one name and value pair of an INI file. Only the value can change, and toString gives the
 * pair as a line.
 */
package com.selrivo.utils;

class IniFileRecord {

    private String name; // Ime parametra

    private String value; // Vrijednost parametra

    /**
     * Konstruktor
     */
    public IniFileRecord(String name, String value) {
	this.name = name;
	this.value = value;
    }

    public String getName() {
	return name;
    }

    public String getValue() {
	return value;
    }

    public void setValue(String value) {
	this.value = value;
    }

    /**
     * Parametar kao jedan redak INI datoteke
     */
    @Override
    public String toString() {
	// A null value is written as "name=" with nothing after it.
	return name + "=" + (value != null ? value : "");
    }
}
