package com.selrivo.utils;

import java.util.Vector;

class IniFileSection {

    String sectionName; // Ime sekcije

    Vector<IniFileRecord> records; // Vektor u kojemu čuvamo parametre sekcije

    /**
     * Konstruktor
     */
    public IniFileSection(String sectionName) {
	this.sectionName = sectionName;
	records = new Vector<IniFileRecord>();
    }

    /**
     * Getter of the property <tt>sectionName</tt>
     * 
     * @return Returns the sectionName.
     */
    public String getSectionName() {
	return sectionName;
    }

    /**
     * Getter of the property <tt>records</tt>
     * 
     * @return Returns the records.
     */
    public Vector<IniFileRecord> getRecords() {
	return records;
    }

    /**
     * Dodaj novi parametar
     */
    public void addNewValue(String name, String value) {
	if (records != null && name != null && !name.trim().startsWith(";"))
	    records.addElement(new IniFileRecord(name, value));
    }

    /**
     * Daj vrijednost parametra iz sekcije
     */
    public String getValue(String name) {
	if (records == null)
	    return null;
	if (findName(name) != -1) {
	    return records.elementAt(findName(name)).getValue();
	}
	return null;
    }

    /**
     * Promjeni vrijednost parametra u sekciji
     */
    public void setValue(String name, String value) {
	if (records != null) {
	    records.elementAt(findName(name)).setValue(value);
	}
    }

    /**
     * Nadi poziciju parametra koji trazimo; ako ne postoji, dodaj ga
     */
    private int findName(String name) {
	int row = 0;
	for (; row < records.size(); row++) {
	    if (records.elementAt(row).getName().equalsIgnoreCase(name)) {
		return row;
	    }
	}

	IniFileRecord record = new IniFileRecord(name, null);
	records.addElement(record);
	return records.size() - 1;
    }

    @Override
    public String toString() {
	String outStr = "[" + sectionName + "]" + "\n";
	for (int elements = 0; elements < records.size(); elements++) {
	    outStr += records.elementAt(elements).toString() + "\n";
	}
	return outStr;
    }

    public Vector<String> getVarNames() {
	Vector<String> v = new Vector<String>();
	if (records != null) {
	    for (int i = 0; i < records.size(); i++) {
		v.addElement(records.elementAt(i).getName());
	    }
	    return v;
	}
	return null;
    }

}
