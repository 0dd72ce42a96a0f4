/*
 * Serializable holder for one ts_planDefine row: 26 private fields, each with a getter and a
 * setter, all starting as null. Two fields are Timestamps and the rest are Strings.
 * addOneintoplanDefine reads every field in column order to build its insert. Nothing here
 * validates, trims or converts a value, so callers must supply text in the form the insert
 * expects. No version id is declared, so Java computes one from the class, and changing the fields
 * makes earlier serialized instances unreadable.
 */
package doclib;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 计划（ts_planDefine）的一条记录
 */
public class PlanDefineData implements Serializable {

	private String c_creator = null;
	/**
	 * A Timestamp, not text; the insert writes its toString form inside quotes without pasteStr.
	 */
	private Timestamp c_creadate = null;
	private String c_usr = null;
	private String c_cls = null;
	/**
	 * Day, hour and minute are kept as text, not numbers; the insert quotes each after pasteStr,
	 * so a null becomes "".
	 */
	private String c_bday = null;
	private String c_bhour = null;
	private String c_bminute = null;
	private String c_eday = null;
	private String c_ehour = null;
	private String c_eminute = null;
	private String c_awokeflg = null;
	private String c_awokeday = null;
	private String c_awokehour = null;
	private String c_awokeminute = null;
	/**
	 * The insert uses this value without pasteStr, so any single quotes must already be doubled.
	 */
	private String c_title = null;
	/**
	 * Unlike c_title, this is escaped by the insert, so raw text is expected here.
	 */
	private String c_body = null;
	private String c_planflg = null;
	private String c_sort = null;
	private String c_regularmode = null;
	private String c_modetyp = null;
	/**
	 * Like c_creadate, it is written through toString inside quotes without escaping.
	 */
	private Timestamp c_lastupddate = null;
	private String c_lastediter = null;
	private String c_finista = null;
	private String c_ex6 = null;
	private String c_ex9 = null;
	private String c_ex10 = null;

	public String getC_creator() {
		return c_creator;
	}

	public void setC_creator(String c_creator) {
		this.c_creator = c_creator;
	}

	public Timestamp getC_creadate() {
		return c_creadate;
	}

	public void setC_creadate(Timestamp c_creadate) {
		// Keeps the given reference, and Timestamp is mutable, so later changes to that object
		// show up here too.
		this.c_creadate = c_creadate;
	}

	public String getC_usr() {
		return c_usr;
	}

	public void setC_usr(String c_usr) {
		this.c_usr = c_usr;
	}

	public String getC_cls() {
		return c_cls;
	}

	public void setC_cls(String c_cls) {
		this.c_cls = c_cls;
	}

	public String getC_bday() {
		return c_bday;
	}

	public void setC_bday(String c_bday) {
		this.c_bday = c_bday;
	}

	public String getC_bhour() {
		return c_bhour;
	}

	public void setC_bhour(String c_bhour) {
		this.c_bhour = c_bhour;
	}

	public String getC_bminute() {
		return c_bminute;
	}

	public void setC_bminute(String c_bminute) {
		this.c_bminute = c_bminute;
	}

	public String getC_eday() {
		return c_eday;
	}

	public void setC_eday(String c_eday) {
		this.c_eday = c_eday;
	}

	public String getC_ehour() {
		return c_ehour;
	}

	public void setC_ehour(String c_ehour) {
		this.c_ehour = c_ehour;
	}

	public String getC_eminute() {
		return c_eminute;
	}

	public void setC_eminute(String c_eminute) {
		this.c_eminute = c_eminute;
	}

	public String getC_awokeflg() {
		return c_awokeflg;
	}

	public void setC_awokeflg(String c_awokeflg) {
		this.c_awokeflg = c_awokeflg;
	}

	public String getC_awokeday() {
		return c_awokeday;
	}

	public void setC_awokeday(String c_awokeday) {
		this.c_awokeday = c_awokeday;
	}

	public String getC_awokehour() {
		return c_awokehour;
	}

	public void setC_awokehour(String c_awokehour) {
		this.c_awokehour = c_awokehour;
	}

	public String getC_awokeminute() {
		return c_awokeminute;
	}

	public void setC_awokeminute(String c_awokeminute) {
		this.c_awokeminute = c_awokeminute;
	}

	public String getC_title() {
		return c_title;
	}

	public void setC_title(String c_title) {
		// Nothing is escaped here; callers must double quotes before setting the title, because
		// the insert relies on it.
		this.c_title = c_title;
	}

	public String getC_body() {
		return c_body;
	}

	public void setC_body(String c_body) {
		// Raw text is fine here; the insert doubles quotes itself.
		this.c_body = c_body;
	}

	public String getC_planflg() {
		return c_planflg;
	}

	public void setC_planflg(String c_planflg) {
		this.c_planflg = c_planflg;
	}

	public String getC_sort() {
		return c_sort;
	}

	public void setC_sort(String c_sort) {
		this.c_sort = c_sort;
	}

	public String getC_regularmode() {
		return c_regularmode;
	}

	public void setC_regularmode(String c_regularmode) {
		this.c_regularmode = c_regularmode;
	}

	public String getC_modetyp() {
		return c_modetyp;
	}

	public void setC_modetyp(String c_modetyp) {
		this.c_modetyp = c_modetyp;
	}

	public Timestamp getC_lastupddate() {
		return c_lastupddate;
	}

	public void setC_lastupddate(Timestamp c_lastupddate) {
		// Keeps the given reference, like setC_creadate.
		this.c_lastupddate = c_lastupddate;
	}

	public String getC_lastediter() {
		return c_lastediter;
	}

	public void setC_lastediter(String c_lastediter) {
		this.c_lastediter = c_lastediter;
	}

	public String getC_finista() {
		return c_finista;
	}

	public void setC_finista(String c_finista) {
		this.c_finista = c_finista;
	}

	public String getC_ex6() {
		return c_ex6;
	}

	public void setC_ex6(String c_ex6) {
		this.c_ex6 = c_ex6;
	}

	public String getC_ex9() {
		return c_ex9;
	}

	public void setC_ex9(String c_ex9) {
		this.c_ex9 = c_ex9;
	}

	public String getC_ex10() {
		return c_ex10;
	}

	public void setC_ex10(String c_ex10) {
		this.c_ex10 = c_ex10;
	}
}
