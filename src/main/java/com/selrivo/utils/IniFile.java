package com.selrivo.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class IniFile {

    /**
     * Setter of the property <tt>changed</tt>
     * 
     * @param changed
     *            The changed to set.
     */
    public void setChanged(boolean changed) {
	this.changed = changed;
    }

    private boolean changed = false;

    // Vektor u kojem pamtimo sve sekcije u ini file-u
    private Vector<IniFileSection> sections = new Vector<IniFileSection>();

    // Trenutni naslov kojem se pristupa
    private String actualHeader = null;

    // Pozicija trenutnog naslova u vektoru naslova u INI datoteci
    private int actualHeaderPos = -1;

    // Ime inicijalizacijske datoteke
    private String fileName = null;

    /**
     * Ucitaj inicijalizacijsku datoteku
     * 
     * @param fileName
     * @throws IOException
     */
    public void read(String fileName) throws IOException {
	sections.clear();
	actualHeader = null;
	actualHeaderPos = -1;
	this.fileName = fileName;
	BufferedReader reader = new BufferedReader(new FileReader(fileName));
	String line;
	String readHeader = "";
	boolean firstLine = true;
	while ((line = reader.readLine()) != null) {
	    if (firstLine) {
		if (line.startsWith("\uFEFF")) {
		    line = line.substring(1);
		}
		firstLine = false;
	    }
	    if (line.startsWith("[")) {
		readHeader = line.substring(line.indexOf("[") + 1, line
			.indexOf("]"));
		actualHeader = readHeader;
		if (findActualHeaderPosition() == -1)
		    addNewHeader();
	    } else if ((line.length() > 0) && (line.charAt(0) != '#')) {
		int index = line.indexOf("=");
		if (index != -1) {
		    String prop = line.substring(0, index).trim();
		    String value = line.substring(index + 1, line.length()).trim();
		    addValue(prop, value);
		}
	    }
	}
	reader.close();
	setChanged(false);
    }

    /**
     * Dodaj novi naslov
     */
    public void addNewHeader() {
	setChanged(true);
	sections.addElement(new IniFileSection(actualHeader));
	findActualHeaderPosition();
    }

    /**
     * Odredi trenutnu poziciju u vektoru naslova
     * 
     * @return
     */
    private int findActualHeaderPosition() {
	int row = 0;
	for (; row < sections.size(); row++) {
	    if (sections.elementAt(row).getSectionName()
		    .equalsIgnoreCase(actualHeader)) {
		this.actualHeaderPos = row;
		return row;
	    }
	}
	actualHeaderPos = -1;
	return -1;
    }

    /**
     * Dodaj novi parametar za trenutni naslov
     * 
     * @param name
     * @param value
     */
    public void addValue(String name, String value) {
	if (actualHeaderPos == -1)
	    throw new AssertionError("Actual header position must be set!");
	IniFileSection header = sections.elementAt(actualHeaderPos);
	header.addNewValue(name, value);
	setChanged(true);
    }

    /**
     * Dohvati parametar sa zadanim imenom iz trenutnog naslova
     * 
     * @param name
     * @return
     */
    public String getValue(String name) {
	if (actualHeaderPos == -1)
	    throw new AssertionError("Actual header position must be set!");
	return sections.elementAt(actualHeaderPos).getValue(name);
    }

    /**
     * Dohvati parametar sa zadanim imenom iz trenutnog naslova
     * 
     * @param name
     * @return
     */
    public String getValue(String sectionName, String name, String defaultVal) {
	if (!setActualHeader(sectionName))
	    addNewHeader();
	if (defaultVal == null) {
	    return getValue(name);
	} else {
	    return getValue(name, defaultVal);
	}
    }

    /**
     * Dohvati parametar sa zadanim imenom iz trenutnog naslova
     * 
     * @param name
     * @return
     */
    public String getValue(String name, String defaultVal) {
	if (actualHeaderPos == -1)
	    throw new AssertionError("Actual header position must be set!");
	String value = sections.elementAt(actualHeaderPos).getValue(name);
	if (value == null || value.equals("")) {
	    return defaultVal;
	}
	return value;
    }

    /**
     * @param sectionName
     * @param name
     * @param value
     */
    public void setValue(String sectionName, String name, String value) {
	if (!setActualHeader(sectionName))
	    addNewHeader();
	if (actualHeaderPos == -1)
	    throw new AssertionError("Actual header position must be set!");
	sections.elementAt(actualHeaderPos).setValue(name, value);
	setChanged(true);
    }

    /**
     * Promjeni vrijednost parametara trenutnog naslova
     * 
     * @param name
     * @param value
     */
    public void setValue(String name, Object value) {
	if (actualHeaderPos == -1)
	    throw new AssertionError("Actual header position must be set!");
	if (value != null && value instanceof Boolean) {
	    value = (((Boolean) value).booleanValue()) ? "1" : "0";
	}
	String strValue = (value != null) ? value.toString() : null;
	sections.elementAt(actualHeaderPos).setValue(name, strValue);
	setChanged(true);
    }

    /**
     * Promjeni trenutni naslov
     * 
     * @param actualHeader
     */
    public boolean setActualHeader(String actualHeader) {
	this.actualHeader = actualHeader;
	return findActualHeaderPosition() != -1;
    }

    /**
     * Snimi datoteku pod drugim imenom
     * 
     * @param fileName
     * @throws IOException
     */
    public void saveAs(String fileName) throws IOException {
	this.fileName = fileName;
	setChanged(true);
	save();
	setChanged(false);
    }

    /**
     * Snimi ini datoteku
     * 
     * @throws IOException
     */
    public void save() throws IOException {
	if (isChanged()) {
	    BufferedWriter out = new BufferedWriter(new FileWriter(fileName,
		    false));
	    for (int cntSec = 0; cntSec < sections.size(); cntSec++) {

		String writeString = sections.elementAt(cntSec).toString();
		String s = "";

		while (writeString.indexOf("\n") > -1) {
		    s = writeString.substring(0, writeString.indexOf("\n"));
		    writeString = writeString.substring(writeString
			    .indexOf("\n") + 1);
		    out.write(s);
		    out.newLine();
		}

	    }
	    out.close();
	    setChanged(false);
	}

    }

    /**
     * Daj Vecor svih varijabli iz trenutne sekcije
     * 
     * @return
     */
    public Vector<String> getSectVariables() {
	if (actualHeaderPos == -1)
	    throw new AssertionError("Actual header position must be set!");
	return sections.elementAt(actualHeaderPos).getVarNames();
    }

    /**
     * Getter of the property <tt>actualHeader</tt>
     * 
     * @return Returns the actualHeader.
     */
    public String getActualHeader() {
	return actualHeader;
    }

    /**
     * Getter of the property <tt>actualHeaderPos</tt>
     * 
     * @return Returns the actualHeaderPos.
     */
    public int getActualHeaderPos() {
	return actualHeaderPos;
    }

    /**
     * Getter of the property <tt>fileName</tt>
     * 
     * @return Returns the fileName.
     */
    public String getFileName() {
	return fileName;
    }

    public Vector<IniFileSection> getSections() {
	return sections;
    }

    @Override
    public String toString() {
	String toStr = "";
	for (int ii = 0; ii < sections.size(); ii++) {
	    IniFileSection section = sections.get(ii);
	    toStr += section.toString();
	}
	return toStr;
    }

    /**
     * Getter of the property <tt>changed</tt>
     * 
     * @return Returns the changed.
     */
    public boolean isChanged() {
	return changed;
    }
}
