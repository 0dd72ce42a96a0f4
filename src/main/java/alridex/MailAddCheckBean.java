/*
 * Checks whether an email address is already used by another record across several tables and
 * reports where. The caller first sets the address, the source table tag (mailPosition), the
 * current record's keys (Parameter1, Parameter2) and gescodOper, then calls a single check or
 * checkAllMailAdd. Each check method escapes the inputs, builds a case-insensitive SQL query, runs
 * it through DBManipulation1 for tenantID, and formats the hits as a tag, then "<:>", then rows
 * separated by "<;>" whose fields are separated by "<,>". A check returns "" when nothing matches.
 * When mailPosition equals a method's own tag, the current record is left out of its query so that
 * a record never conflicts with itself.
 */
package alridex;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;

import enterbean.EntSys;

import enterepknl.OptSesEJBBean;
import enterepknl.UsrPrmSesEJBBean;

import enterepusr.EntUsrSesBean;

import gesman.GesManSesBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.ejb.EJBException;

public class MailAddCheckBean {

	/**
	 * Shared by every check method to log the error message before rethrowing as EJBException.
	 */
	static Logger log = new Logger();
	/**
	 * Address under test. It is escaped per call and compared with lower() on both sides, so case
	 * differences never hide a duplicate.
	 */
	private String mailAddress = "";
	/**
	 * Tag of the table the current record comes from: "STF", "DPT", "COM", "PER", "GES", "GESCON",
	 * "SPL" or "SPLCON". Only the method with the same tag applies the Parameter1/Parameter2
	 * exclusion.
	 */
	private String mailPosition = "";
	/**
	 * Passed to every DBManipulation1 and to getDptNam. Stays "" when the system is online and no
	 * tenant was given.
	 */
	private String tenantID = "";
	/**
	 * Key of the current record (staff number, list number, ges or spl number), excluded from the
	 * matching check when mailPosition matches.
	 */
	private String Parameter1 = "";
	/**
	 * Contact name. It is used only with Parameter1 by the GESCON and SPLCON checks to exclude one
	 * specific contact row.
	 */
	private String Parameter2 = "";
	/**
	 * "add" makes the GES and GESCON checks skip the exclusion of the current record; any other
	 * value applies it.
	 */
	private String gescodOper = "";
	GesManSesBean gesManSes = null ;
	OptSesEJBBean optSesEJB = null ;
	private EntUsrSesBean entUsrSes = null ;
	private UsrPrmSesEJBBean usrPrmSesEJB = null ;
	 
	/** Creates a new instance of MailAddCheckBean */
	public MailAddCheckBean() {
		// Any exception while creating the beans is printed and swallowed, so the object is still
		// returned. tenantID is set to "DBA" only when the system is offline, because the field
		// starts as "".
		try{

			gesManSes = new GesManSesBean() ;
			entUsrSes = new EntUsrSesBean() ;
			usrPrmSesEJB = new UsrPrmSesEJBBean() ;

			if(!EntSys.getSysOnline()){
				if(tenantID == null || tenantID.equals("")){
					this.tenantID = "DBA";
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace() ;
			return ;
		}

	}

	/**
	 * Offline, a null or empty tenantID becomes "DBA". Online, the argument is stored unchanged,
	 * including null or "".
	 */
	public MailAddCheckBean(String tenantID) {
		try{

			gesManSes = new GesManSesBean() ;
			entUsrSes = new EntUsrSesBean() ;
			usrPrmSesEJB = new UsrPrmSesEJBBean() ;

			if(!EntSys.getSysOnline()){
				if(tenantID == null || tenantID.equals("")){
					tenantID = "DBA";
				}

			}

			// Skipped if a bean constructor throws, in which case tenantID keeps its initial "".
			this.tenantID = tenantID;
		}
		catch(Exception ex){
			ex.printStackTrace() ;
			return ;
		}

	}

	//邮箱地址
	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getMailAddress() {
		return this.mailAddress;
	}
	/*当前对象代码来自哪个表，用于排除相同代码*/
	public void setMailPosition(String mailPosition) {
		this.mailPosition = mailPosition;
	}

	public String getMailPosition() {
		return this.mailPosition;
	}

	public String getGescodOper() {
		return gescodOper;
	}

	public void setGescodOper(String gescodOper) {
		this.gescodOper = gescodOper;
	}
	/**
	 * 保留在Parameter1上的参数可能排除的其他如当前对象外的已有邮箱
	 */
	public void setParameter1(String Parameter1) {
		this.Parameter1 = Parameter1;
	}
	public String getParameter1() {
		return this.Parameter1;
	}

	//联系人邮箱检测添加用
	public void setParameter2(String Parameter2) {
		this.Parameter2  = Parameter2;
	}
	public String getParameter2() {
		return this.Parameter2 ;
	}

	//SQL字符串字面量中的单引号转义
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Looks the address up in tb_lmtgesmail, ignoring mailPosition. Any hit yields "XZ<:>"
	 * followed by the stored addresses.
	 */
	public String  getNotAllowFiling(){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("usr",tenantID);
			strSql = "select c_lmtmail from tb_lmtgesmail "
					 + "where lower(c_lmtmail)=lower('" + mailAddress + "');";
			// The second argument of execSQL equals the number of selected columns in every call
			// in this class. Each returned row is read as an ArrayList of column values.
			al_Tmp = dbManipulation.execSQL(strSql,1);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				// For two rows A and B the loop builds "XZ<:>A<;>B<;>", and the final substring
				// trims it to "XZ<:>A<;>B". A null column still adds a bare "<;>", so the row
				// count stays visible.
				result = "XZ<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						result += "<;>";
						continue;
					}
					result += al_Tmp2.get(0).toString().trim() + "<;>";

				}
				// lastIndexOf finds the separator appended for the last row. The substring drops
				// it, and the loop ran at least once, so it is always present.
				result = result.substring(0,result.lastIndexOf("<;>"));
				return result;
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getNotAllowFiling error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getNotAllowFiling",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				// Exceptions on disconnect are ignored here, whereas the other check methods
				// rethrow them as EJBException.
				dbManipulation.disConnect();
			}
			catch(Exception e){}
		}
		return result;
	}

	/**检查员工表中是否已存在该邮箱地址*/
	public String getStfAddrMsg(){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("usr",tenantID);
			// The four predicates treat c_eml as a ';'-separated list and match the address only
			// as a whole entry: the entire value, the first, a middle or the last entry. For
			// "a@x;b@y;c@z", b@y matches through '%;b@y;%', while ab@y matches none. With tag
			// "STF", the staff row whose c_stfnum equals Parameter1 is excluded.
			if("STF".equals(mailPosition)){
				strSql = "SELECT c_stfnum,c_stfnam FROM ta_stfcod "
								 + "where (lower(c_eml) = lower('" + mailAddress + "') "
								 + "or lower(c_eml) like lower('" + mailAddress + ";%') "
								 + "or lower(c_eml) like lower('%;" + mailAddress + ";%') "
								 + "or lower(c_eml) like lower('%;" + mailAddress + "')) "
								 + "and c_stfnum <> '" + Parameter1 + "';";
			}
			else{
			  strSql = "SELECT c_stfnum,c_stfnam FROM ta_stfcod "
							 + "where (lower(c_eml) = lower('" + mailAddress + "') "
							 + "or lower(c_eml) like lower('" + mailAddress + ";%') "
							 + "or lower(c_eml) like lower('%;" + mailAddress + ";%') "
							 + "or lower(c_eml) like lower('%;" + mailAddress + "'));";
			}
			al_Tmp = dbManipulation.execSQL(strSql,2);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				result = "STF<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						result += "<;>";
						continue;
					}
					// Each hit becomes "staffnumber<,>staffname".
					result += al_Tmp2.get(0).toString().trim() + "<,>"
										 + al_Tmp2.get(1).toString().trim() + "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
				return result;
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getStfAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getStfAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				dbManipulation.disConnect();
			}
			catch(Exception e){}
		}
		return result;
	}

	/**
	 * Searches ts_mailparam rows of type 'D' in the "enter" schema, excluding c_listno =
	 * Parameter1 when the tag is "DPT". Each matching c_user is treated as a department code and
	 * its name is looked up, giving "DPT<:>code<,>name<;>...".
	 */
	public String getDptAddrMsg(){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			// Opens the "enter" schema, unlike the staff and ges/spl checks, which use "usr".
			dbManipulation= new DBManipulation1("enter",tenantID);

			if("DPT".equals(mailPosition)){
				strSql = "select c_user from ts_mailparam "
								 + "where lower(c_mailadd) = lower('" + mailAddress + "') "
								 + " and c_type='D' and c_listno<>'" + Parameter1 + "';";
			}
			else{
			  strSql = "select c_user from ts_mailparam "
							 + "where lower(c_mailadd) = lower('" + mailAddress + "') "
							 + "and c_type='D';";

			}
			al_Tmp = dbManipulation.execSQL(strSql,1);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				result = "DPT<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						// A null code still emits an empty code and name pair, so the row keeps
						// the two-field shape.
						result += "<,><;>";
						continue;
					}
					String dptnum = al_Tmp2.get(0).toString().trim();
					// Opens a separate pooled connection per hit while dbManipulation is still
					// open. Three hits mean three extra queries against ta_dptcod.
					String strDptnam = getDptNam(this.tenantID,dptnum);
					result += dptnum + "<,>"
										 + strDptnam + "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getDptAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getDptAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				// Here and in the later checks a disconnect failure is rethrown. If that happens
				// while an earlier exception is propagating, the new EJBException replaces it.
				dbManipulation.disConnect();
			}
			catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return result;
	}



	/**
	 * Same ts_mailparam lookup as the department check but for type 'S'. It reports the matched
	 * addresses themselves, with exclusion by c_listno when the tag is "COM".
	 */
	public String getComAddrMsg(){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("enter",tenantID);
			if("COM".equals(mailPosition)){
				strSql = "select c_mailadd from ts_mailparam "
								 + "where lower(c_mailadd) = lower('" + mailAddress + "') "
								 + " and c_type='S' and  c_listno<>'" + Parameter1 + "';";
			}
			else{
				strSql = "select c_mailadd from ts_mailparam "
								 + "where lower(c_mailadd) = lower('" + mailAddress + "') "
								 + "and c_type='S';";

			}
			al_Tmp = dbManipulation.execSQL(strSql,1);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				result ="COM<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						result += "<;>";
						continue;
					}
					result += al_Tmp2.get(0).toString().trim()  + "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getComAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getComAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				dbManipulation.disConnect();
			}
			catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Type 'U' rows of ts_mailparam. The stored c_user ids are listed, and c_listno = Parameter1
	 * is excluded when the tag is "PER".
	 */
	public String getPerAddrMsg(){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("enter",tenantID);
			if("PER".equals(mailPosition)){
				strSql = "select c_user from ts_mailparam "
								 + "where lower(c_mailadd) = lower('" + mailAddress + "') "
								 + " and c_type='U' and c_listno<>'" + Parameter1 + "';";
			}
			else{
				strSql = "select c_user from ts_mailparam "
								 + "where lower(c_mailadd) = lower('" + mailAddress + "') "
								 + "and c_type='U';";

			}
			al_Tmp = dbManipulation.execSQL(strSql,1);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				result ="PER<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						result += "<;>";
						continue;
					}
					String usr_id = al_Tmp2.get(0).toString().trim();
					result += usr_id + "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
		 }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getPerAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getPerAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				dbManipulation.disConnect();
			}
			catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Searches tba_gescod. c_eml must equal the address, while c_gesothereml is matched as a
	 * ';'-separated list. Only rows whose c_gesprop is 'C', null or empty are considered.
	 */
	public String getGesAddrMsg(){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("usr",tenantID);

		if("GES".equals(mailPosition))
		{
			// Adding a new ges record has no saved key yet, so no c_gesnum is excluded. Editing
			// excludes the c_gesnum equal to Parameter1.
			if("add".equals(gescodOper)) {
				strSql = "select c_gesnum,c_gesnam,"
						 + "(select list(c_stfnam,';') from tba_usrges where c_gesnum=tba_gescod.c_gesnum) as c_laststfnums "
						 + "from tba_gescod "
						 + "where (lower(c_eml) = lower('" + mailAddress + "') "
						 + "or lower(c_gesothereml) = lower('" + mailAddress + "') "
						 + "or lower(c_gesothereml) like lower('" + mailAddress + ";%') "
						 + "or lower(c_gesothereml) like lower('%;" + mailAddress + ";%') "
						 + "or lower(c_gesothereml) like lower('%;" + mailAddress + "')) "
				         + " and (c_gesprop='C' or c_gesprop is null or c_gesprop='');";
            }
			else {
				strSql = "select c_gesnum,c_gesnam,"
						 + "(select list(c_stfnam,';') from tba_usrges where c_gesnum=tba_gescod.c_gesnum) as c_laststfnums "
						 + "from tba_gescod "
						 + "where (lower(c_eml) = lower('" + mailAddress + "') "
						 + "or lower(c_gesothereml) = lower('" + mailAddress + "') "
						 + "or lower(c_gesothereml) like lower('" + mailAddress + ";%') "
						 + "or lower(c_gesothereml) like lower('%;" + mailAddress + ";%') "
						 + "or lower(c_gesothereml) like lower('%;" + mailAddress + "')) "
						 + "and c_gesnum <> '" + Parameter1 + "'  "
				         + "and (c_gesprop='C' or c_gesprop is null or c_gesprop='');";
			}
		}
		else
		{
			// Any other tag searches all qualifying ges rows, because the current record cannot
			// live in tba_gescod.
			strSql = "select c_gesnum,c_gesnam,"
					 + "(select list(c_stfnam,';') from tba_usrges where c_gesnum=tba_gescod.c_gesnum) as c_laststfnums "
					 + "from tba_gescod "
					 + "where (lower(c_eml) = lower('" + mailAddress + "') "
					 + "or lower(c_gesothereml) = lower('" + mailAddress + "') "
					 + "or lower(c_gesothereml) like lower('" + mailAddress + ";%') "
					 + "or lower(c_gesothereml) like lower('%;" + mailAddress + ";%') "
					 + "or lower(c_gesothereml) like lower('%;" + mailAddress + "')) "
					 + "and (c_gesprop='C' or c_gesprop is null or c_gesprop='');";
		}
			// Three columns are read: number, name, and the c_laststfnums subquery, which applies
			// list(c_stfnam,';') to the tba_usrges rows of the same c_gesnum.
			al_Tmp = dbManipulation.execSQL(strSql,3);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				result = "GES<:>";
				while(it.hasNext()){
				    al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						result += "<,><,><;>";
						continue;
					}
					// Each hit becomes "gesnum<,>gesname<,>staffnames".
					result += al_Tmp2.get(0).toString().trim() + "<,>"
										 + al_Tmp2.get(1).toString().trim() + "<,>"
										 + al_Tmp2.get(2).toString().trim() + "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getGesAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getGesAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				dbManipulation.disConnect();
			}
			catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Joins contacts in tba_gesconman to their owner in tba_gescod and matches c_eml exactly or
	 * c_othereml as a list entry. The owner must have c_gesprop 'C', null or empty. Each hit
	 * yields "gesnum<,>gesname<,>contact<,>staffnames".
	 */
	public String  getGesConAddrMsg(){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);
		String Parameter2 = escapeSql(this.Parameter2);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("usr",tenantID);
			if("GESCON".equals(mailPosition)){
				if("add".equals(gescodOper)) {
					strSql = "select gm.c_gesnum,gd.c_gesnam,gm.c_connam,"
							 + "(select list(c_stfnam,';') from tba_usrges where c_gesnum=gd.c_gesnum) as c_laststfnums "
							 + " from tba_gesconman as gm,tba_gescod as gd "
							 + " where gm.c_gesnum=gd.c_gesnum and (lower(gm.c_eml) = lower('" + mailAddress + "') "
							 + "or lower(gm.c_othereml) = lower('" + mailAddress + "') "
							 + "or lower(gm.c_othereml) like lower('" + mailAddress + ";%') "
							 + "or lower(gm.c_othereml) like lower('%;" + mailAddress + ";%') "
							 + "or lower(gm.c_othereml) like lower('%;" + mailAddress + "')) "
					         + " and gm.c_gesnum in(select c_gesnum from tba_gescod where c_gesprop='C' or c_gesprop is null or c_gesprop='');";
				}
				else{
					// Only the contact being edited is excluded. With Parameter1 G01 and
					// Parameter2 A, row G01/A is dropped while G01/B and G02/A are kept, so other
					// contacts of the same owner still count as duplicates.
					strSql = "select gm.c_gesnum,gd.c_gesnam,gm.c_connam,"
							 + "(select list(c_stfnam,';') from tba_usrges where c_gesnum=gd.c_gesnum) as c_laststfnums "
							 + " from tba_gesconman as gm,tba_gescod as gd "
							 + " where gm.c_gesnum=gd.c_gesnum and (lower(gm.c_eml) = lower('" + mailAddress + "') "
							 + "or lower(gm.c_othereml) = lower('" + mailAddress + "') "
							 + "or lower(gm.c_othereml) like lower('" + mailAddress + ";%') "
							 + "or lower(gm.c_othereml) like lower('%;" + mailAddress + ";%') "
							 + "or lower(gm.c_othereml) like lower('%;" + mailAddress + "')) "
							 + "and ((gm.c_gesnum = '" + Parameter1 + "' and gm.c_connam<>'" + Parameter2 + "') or gm.c_gesnum <> '" + Parameter1 + "') "
					         + " and gm.c_gesnum in(select c_gesnum from tba_gescod where c_gesprop='C' or c_gesprop is null or c_gesprop='');";
				}
			}
			else{
				strSql = "select gm.c_gesnum,gd.c_gesnam,gm.c_connam,"
						 + "(select list(c_stfnam,';') from tba_usrges where c_gesnum=gd.c_gesnum) as c_laststfnums "
						 + " from tba_gesconman as gm,tba_gescod as gd "
						 + " where gm.c_gesnum=gd.c_gesnum and (lower(gm.c_eml) = lower('" + mailAddress + "') "
						 + "or lower(gm.c_othereml) = lower('" + mailAddress + "') "
						 + "or lower(gm.c_othereml) like lower('" + mailAddress + ";%') "
						 + "or lower(gm.c_othereml) like lower('%;" + mailAddress + ";%') "
						 + "or lower(gm.c_othereml) like lower('%;" + mailAddress + "')) "
				         + "and gm.c_gesnum in(select c_gesnum from tba_gescod where c_gesprop='C' or c_gesprop is null or c_gesprop='');";
			}
			al_Tmp = dbManipulation.execSQL(strSql,4);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				result ="GESCON<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						// Keeps the four-field shape for a row whose first column is null.
						result += "<,><,><,><;>";
						continue;
					}
					result += al_Tmp2.get(0).toString().trim() + "<,>"
										+ al_Tmp2.get(1).toString().trim() + "<,>"
										+ al_Tmp2.get(2).toString().trim() + "<,>"
						            + al_Tmp2.get(3).toString().trim()
										+ "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getGesConAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getGesConAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				dbManipulation.disConnect();
			}
			catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Searches tba_splcod with c_eml exact and c_othereml as a list. There is no c_gesprop filter
	 * and no gescodOper check, and the row with c_splnum = Parameter1 is excluded whenever the tag
	 * is "SPL".
	 */
	public String  getSplAddrMsg (){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("usr",tenantID);
			if("SPL".equals(mailPosition)){
				strSql = "select c_splnum,c_splnam from tba_splcod "
								 + "where (lower(c_eml) = lower('" + mailAddress + "') "
								 + "or lower(c_othereml) = lower('" +mailAddress + "') "
								 + "or lower(c_othereml) like lower('" + mailAddress + ";%') "
								 + "or lower(c_othereml) like lower('%;" + mailAddress + ";%') "
								 + "or lower(c_othereml) like lower('%;" + mailAddress + "')) "
								 + "and c_splnum <> '"+ Parameter1 +"';";
			}
			else{
				strSql = "select c_splnum,c_splnam from tba_splcod "
								 + "where (lower(c_eml) = lower('" + mailAddress + "') "
								 + "or lower(c_othereml) = lower('" +mailAddress + "') "
								 + "or lower(c_othereml) like lower('" + mailAddress + ";%') "
								 + "or lower(c_othereml) like lower('%;" + mailAddress + ";%') "
								 + "or lower(c_othereml) like lower('%;" + mailAddress + "'));";
			}
			al_Tmp = dbManipulation.execSQL(strSql,2);
			Iterator it = al_Tmp.iterator();
			if(it.hasNext()){
				result = "SPL<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						result += "<;>";
						continue;
					}
					result += al_Tmp2.get(0).toString().trim() + "<,>"
										+ al_Tmp2.get(1).toString().trim() + "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getSplAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getSplAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				dbManipulation.disConnect();
			}
			catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return result;
	}
	/**
	 * Contacts in tba_splconman joined to tba_splcod. Hits read "splnum<,>splname<,>contact".
	 */
	public String  getSplConAddrMsg (){
		String result = "";
		String mailAddress = escapeSql(this.mailAddress);
		String Parameter1 = escapeSql(this.Parameter1);
		String Parameter2 = escapeSql(this.Parameter2);

		DBManipulation1 dbManipulation = null;
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		String strSql = "";
		try{
			dbManipulation= new DBManipulation1("usr",tenantID);
			if("SPLCON".equals(mailPosition)){
				// Same composite exclusion as the GESCON check: a row is dropped only when both
				// c_splnum equals Parameter1 and c_connam equals Parameter2.
				strSql = "select sc.c_splnum,sd.c_splnam,sc.c_connam from tba_splconman as sc,tba_splcod as sd "
								 + "where sc.c_splnum=sd.c_splnum and (lower(sc.c_eml) = lower('" + mailAddress + "') "
								 + "or lower(sc.c_othereml) = lower('" + mailAddress + "') "
								 + "or lower(sc.c_othereml) like lower('" + mailAddress + ";%') "
								 + "or lower(sc.c_othereml) like lower('%;" + mailAddress + ";%') "
								 + "or lower(sc.c_othereml) like lower('%;" + mailAddress + "')) "
								 + "and ((sc.c_splnum = '" + Parameter1 + "' and sc.c_connam<>'" + Parameter2 + "') or sc.c_splnum <> '" + Parameter1 + "');";
			}
			else{
				strSql = "select sc.c_splnum,sd.c_splnam,sc.c_connam from tba_splconman as sc,tba_splcod as sd "
								 + "where sc.c_splnum=sd.c_splnum and (lower(sc.c_eml) = lower('" +mailAddress+ "') "
								 + "or lower(sc.c_othereml) = lower('" +mailAddress + "') "
								 + "or lower(sc.c_othereml) like lower('" + mailAddress + ";%') "
								 + "or lower(sc.c_othereml) like lower('%;" + mailAddress + ";%') "
								 + "or lower(sc.c_othereml) like lower('%;" + mailAddress + "'));";
			}
			al_Tmp = dbManipulation.execSQL(strSql,3);
			Iterator it = al_Tmp.iterator();

			if(it.hasNext()){
				result = "SPLCON<:>";
				while(it.hasNext()){
					al_Tmp2 = (ArrayList)it.next();
					if(al_Tmp2.get(0) == null){
						result += "<;>";
						continue;
					}
					result += al_Tmp2.get(0).toString().trim() + "<,>"
										+ al_Tmp2.get(1).toString().trim() + "<,>"
										+ al_Tmp2.get(2).toString().trim() + "<;>";

				}
				result = result.substring(0,result.lastIndexOf("<;>"));
		  }
		}
		catch(Exception ex){
			System.out.println("MailAddCheckBean.getSplConAddrMsg error sql=" + strSql);
			log.writeLog("ERROR","","","MailAddCheckBean","getSplConAddrMsg",ex.getMessage());
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally{
			try{
				dbManipulation.disConnect();
			}
			catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return result;
	}



	/**
	 * Fetches a department name with plain JDBC through DBConnectionManager instead of
	 * DBManipulation1. Returns "" when no row exists or the name is null, and returns a trimmed
	 * name otherwise.
	 */
	public String getDptNam(String tenantID, String dptcod){
		DBConnectionManager manager = DBConnectionManager.getInstance() ;
		String dptnam = "";
		String sql = "";
		Connection conn = null;
		Statement stmt = null;
		// An empty tenant falls back to "DBA", matching the constructors, because the tenant
		// doubles as the schema name below.
		if (tenantID.equals("")){
			tenantID = "DBA";
		}
		conn = manager.getConnection("usr", tenantID);
		try{

			// The table is qualified with tenantID as the schema, e.g. DBA.ta_dptcod. The code
			// value is passed through Utils.pasteStr before being quoted.
			sql = "select c_dptnam from " + tenantID + ".ta_dptcod  where c_dptcod = '" + Utils.pasteStr(dptcod) + "' ";
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()){
				dptnam = rs.getString("c_dptnam") == null ? "": rs.getString("c_dptnam").trim();
			}
			rs.close();
			stmt.close() ;
		}
		catch (Exception ex){
			System.out.println("MailAddCheckBean.getDptNam error sql=" + sql);
			log.writeLog("ERROR","","","MailAddCheckBean","getDptNam","sql=" + sql);
			throw new EJBException(new java.util.Date()+ex.getMessage());
		}
		finally {
			try{

				if (stmt != null)
					stmt.close();
				if (conn !=null)
					manager.freeConnection("usr" + tenantID,conn);
			}
			catch (Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return dptnam;
	}


	/////////////////////////////
	//如果邮箱中重复则返回
	/////////////////////////////
	public String checkAllMailAdd(){
		// Runs the checks in a fixed order and stops at the first non-empty result. Only the first
		// table with hits is reported, and later queries are not run. "" means the address is free
		// everywhere; an exception from any check propagates as EJBException. The text before
		// "<:>" tells the caller which table matched.
		String result = "";
		result = getNotAllowFiling();
		if(!"".equals(result))
			return result;
		result = getStfAddrMsg();
		if(!"".equals(result))
			return result;
		result = getDptAddrMsg();
		if(!"".equals(result))
			return result;
		result = getComAddrMsg();
		if(!"".equals(result))
			return result;
		result = getPerAddrMsg();
		if(!"".equals(result))
			return result;
		result = getGesAddrMsg();
		if(!"".equals(result))
			return result;
		result = getGesConAddrMsg();
		if(!"".equals(result))
			return result;
		result = getSplAddrMsg();
		if(!"".equals(result))
			return result;
		result = getSplConAddrMsg();
		if(!"".equals(result))
			return result;
		return result;
	}
}
