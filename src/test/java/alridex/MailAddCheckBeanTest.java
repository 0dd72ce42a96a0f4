/*
 * Tests MailAddCheckBean.checkAllMailAdd, which reports which stored record holds a mail address,
 * as "SOURCE<:>id<,>name…" or an empty string when no record does. Each test starts from emptied
 * tables and inserts its own rows into the DBA tenant.
 */
package alridex;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class MailAddCheckBeanTest {

	@Before
	public void setUp() {
		TestDb.clean();
		// Staff S01 keeps three addresses in one semicolon list, and the tests look up the middle
		// one in different case.
		TestDb.exec("insert into ta_stfcod values ('S01', '张三', 'zs@old.com;Zhang.San@Example.com;z3@x.com');",
				"insert into ta_stfcod values ('S02', '李四', 'ls@x.com');",
				"insert into tba_gescod (c_gesnum, c_gesnam, c_eml, c_gesprop) values ('G01', '华为', 'info@hw.com', 'C');",
				"insert into tba_usrges values ('G01', '张三'), ('G01', '李四');",
				"insert into tba_gesconman values ('G01', '王五', 'ww@hw.com', 'wang@hw.com;w5@hw.com');");
	}

	/**
	 * position and parameter1 name the source and ID of the record being edited; that record is
	 * left out of the result.
	 */
	private String check(String address, String position, String parameter1) {
		MailAddCheckBean bean = new MailAddCheckBean("DBA");
		bean.setMailAddress(address);
		bean.setMailPosition(position);
		bean.setParameter1(parameter1);
		return bean.checkAllMailAdd();
	}

	@Test
	public void findsTheStaffMemberHoldingTheAddressAmongSeveralAndNothingForAFreeOne() {
		assertEquals("STF<:>S01<,>张三", check("zhang.san@example.com", "", ""));
		assertEquals("", check("nobody@example.com", "", ""));
	}

	@Test
	public void findsTheCustomerContactWithTheCustomerAndItsStaff() {
		assertEquals("GESCON<:>G01<,>华为<,>王五<,>张三;李四", check("W5@hw.com", "", ""));
	}

	@Test
	public void leavesOutTheRecordBeingEdited() {
		assertEquals("", check("ls@x.com", "STF", "S02"));
		// Excluding S01 does not hide S02, which holds the address.
		assertEquals("STF<:>S02<,>李四", check("ls@x.com", "STF", "S01"));
		assertEquals("", check("info@hw.com", "GES", "G01"));
	}

	@Test
	public void tagsEachHitWithItsOwnSource() {
		TestDb.exec("insert into ta_dptcod values ('D01', '销售部');",
				"insert into ts_mailparam (c_listno, c_user, c_type, c_mailadd) values ('1', 'D01', 'D', 'sales@x.com');",
				"insert into tba_splcod values ('P01', '供应商甲', 'spl@x.com', null);",
				"insert into tba_splconman values ('P01', '赵六', 'zl@x.com', null);");
		assertEquals("DPT<:>D01<,>销售部", check("sales@x.com", "", ""));
		assertEquals("SPLCON<:>P01<,>供应商甲<,>赵六", check("zl@x.com", "", ""));
	}
}
