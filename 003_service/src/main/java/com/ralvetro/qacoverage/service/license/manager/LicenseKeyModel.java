/*
 * JAXB-mapped bean for an XML document whose root element is "qacoverage". It holds nineteen
 * String values: seven Key elements, five C elements and seven F elements. Each field maps to one
 * child element by the name in its annotation. The getters and setters only read and write these
 * fields, with no checks or conversion.
 */
package com.ralvetro.qacoverage.service.license.manager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "qacoverage")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseKeyModel {

	/**
	 * The XML element name is set here and differs from the Java field name. Renaming the field
	 * keeps the XML unchanged, but editing this name stops existing documents from filling the
	 * field.
	 */
	@XmlElement(name = "qacoverage-Key-001")
	String qacoverageKey001;

	@XmlElement(name = "qacoverage-Key-002")
	String qacoverageKey002;

	@XmlElement(name = "qacoverage-Key-003")
	String qacoverageKey003;

	@XmlElement(name = "qacoverage-Key-004")
	String qacoverageKey004;

	@XmlElement(name = "qacoverage-Key-005")
	String qacoverageKey005;

	@XmlElement(name = "qacoverage-Key-006")
	String qacoverageKey006;
	
	@XmlElement(name = "qacoverage-Key-007")
	String qacoverageKey007;

	/**
	 * The C group has five elements, numbered 001 to 005; the Key and F groups have seven each.
	 */
	@XmlElement(name = "qacoverage-C001")
	String qacoverageC001;
	
	@XmlElement(name = "qacoverage-C002")
	String qacoverageC002;
	
	@XmlElement(name = "qacoverage-C003")
	String qacoverageC003;
	
	@XmlElement(name = "qacoverage-C004")
	String qacoverageC004;


	@XmlElement(name = "qacoverage-C005")
	String qacoverageC005;
	
	/**
	 * The F group follows the same naming pattern as the Key and C groups, running from 001 to
	 * 007.
	 */
	@XmlElement(name = "qacoverage-F001")
	String qacoverageF001;
	
	@XmlElement(name = "qacoverage-F002")
	String qacoverageF002;
	
	@XmlElement(name = "qacoverage-F003")
	String qacoverageF003;
	
	@XmlElement(name = "qacoverage-F004")
	String qacoverageF004;
	
	@XmlElement(name = "qacoverage-F005")
	String qacoverageF005;
	
	@XmlElement(name = "qacoverage-F006")
	String qacoverageF006;
	
	/**
	 * When an element is absent from the document, unmarshalling leaves its field null, so every
	 * getter below may return null.
	 */
	@XmlElement(name = "qacoverage-F007")
	String qacoverageF007;
	

	
	
	/**
	 * The getters and setters below follow one pattern: each returns or replaces its field as
	 * given, so an empty string or null passes through unchanged.
	 */
	public String getQacoverageKey001() {
		return qacoverageKey001;
	}

	public void setQacoverageKey001(String qacoverageKey001) {
		this.qacoverageKey001 = qacoverageKey001;
	}

	public String getQacoverageKey002() {
		return qacoverageKey002;
	}

	public void setQacoverageKey002(String qacoverageKey002) {
		this.qacoverageKey002 = qacoverageKey002;
	}

	public String getQacoverageKey003() {
		return qacoverageKey003;
	}

	public void setQacoverageKey003(String qacoverageKey003) {
		this.qacoverageKey003 = qacoverageKey003;
	}

	public String getQacoverageKey004() {
		return qacoverageKey004;
	}

	public void setQacoverageKey004(String qacoverageKey004) {
		this.qacoverageKey004 = qacoverageKey004;
	}

	public String getQacoverageKey005() {
		return qacoverageKey005;
	}

	public void setQacoverageKey005(String qacoverageKey005) {
		this.qacoverageKey005 = qacoverageKey005;
	}

	public String getQacoverageKey006() {
		return qacoverageKey006;
	}

	public void setQacoverageKey006(String qacoverageKey006) {
		this.qacoverageKey006 = qacoverageKey006;
	}

	
	/**
	 * Key007 sits after Key006 like the rest of the group; its accessors add no extra behaviour.
	 */
	public String getQacoverageKey007() {
		return qacoverageKey007;
	}

	public void setQacoverageKey007(String qacoverageKey007) {
		this.qacoverageKey007 = qacoverageKey007;
	}

	public String getQacoverageC001() {
		return qacoverageC001;
	}

	public void setQacoverageC001(String qacoverageC001) {
		this.qacoverageC001 = qacoverageC001;
	}

	public String getQacoverageC002() {
		return qacoverageC002;
	}

	public void setQacoverageC002(String qacoverageC002) {
		this.qacoverageC002 = qacoverageC002;
	}

	public String getQacoverageC003() {
		return qacoverageC003;
	}

	public void setQacoverageC003(String qacoverageC003) {
		this.qacoverageC003 = qacoverageC003;
	}

	public String getQacoverageC004() {
		return qacoverageC004;
	}

	public void setQacoverageC004(String qacoverageC004) {
		this.qacoverageC004 = qacoverageC004;
	}

	public String getQacoverageC005() {
		return qacoverageC005;
	}

	public void setQacoverageC005(String qacoverageC005) {
		this.qacoverageC005 = qacoverageC005;
	}

	public String getQacoverageF001() {
		return qacoverageF001;
	}

	public void setQacoverageF001(String qacoverageF001) {
		this.qacoverageF001 = qacoverageF001;
	}

	public String getQacoverageF002() {
		return qacoverageF002;
	}

	public void setQacoverageF002(String qacoverageF002) {
		this.qacoverageF002 = qacoverageF002;
	}

	public String getQacoverageF003() {
		return qacoverageF003;
	}

	public void setQacoverageF003(String qacoverageF003) {
		this.qacoverageF003 = qacoverageF003;
	}

	public String getQacoverageF004() {
		return qacoverageF004;
	}

	public void setQacoverageF004(String qacoverageF004) {
		this.qacoverageF004 = qacoverageF004;
	}

	public String getQacoverageF005() {
		return qacoverageF005;
	}

	public void setQacoverageF005(String qacoverageF005) {
		this.qacoverageF005 = qacoverageF005;
	}

	public String getQacoverageF006() {
		return qacoverageF006;
	}

	public void setQacoverageF006(String qacoverageF006) {
		this.qacoverageF006 = qacoverageF006;
	}

	/**
	 * The last of the nineteen fields; its getter returns null when the element was absent.
	 */
	public String getQacoverageF007() {
		return qacoverageF007;
	}

	public void setQacoverageF007(String qacoverageF007) {
		this.qacoverageF007 = qacoverageF007;
	}

}
