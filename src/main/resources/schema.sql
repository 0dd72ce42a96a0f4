-- 默认租户 DBA 的表（schema dba）；连接的 search_path 指向租户的 schema
create schema if not exists dba;
set search_path to dba;

-- SQL Anywhere 的 LIST(值, 分隔符)：连接非空值，没有值时为 ''
create function list_step(state text, value text, sep text) returns text as $$
	select case when value is null then state when state is null then value else state || sep || value end
$$ language sql immutable;
create function list_final(state text) returns text as $$
	select coalesce(state, '')
$$ language sql immutable;
create aggregate list(text, text) (sfunc = list_step, stype = text, finalfunc = list_final);

-- 业务表（usr 连接池）
create table tb_lmtgesmail (c_lmtmail varchar(100));
create table ta_stfcod (c_stfnum varchar(20) primary key, c_stfnam varchar(50), c_eml varchar(500));
create table ta_dptcod (c_dptcod varchar(20) primary key, c_dptnam varchar(50));
create table tba_gescod (c_gesnum varchar(20) primary key, c_gesnam varchar(100), c_eml varchar(100),
	c_gesothereml varchar(500), c_gesprop varchar(1), c_nexttrk integer);
create table tba_usrges (c_gesnum varchar(20), c_stfnam varchar(50));
create table tba_gesconman (c_gesnum varchar(20), c_connam varchar(50), c_eml varchar(100), c_othereml varchar(500));
create table tba_splcod (c_splnum varchar(20) primary key, c_splnam varchar(100), c_eml varchar(100), c_othereml varchar(500));
create table tba_splconman (c_splnum varchar(20), c_connam varchar(50), c_eml varchar(100), c_othereml varchar(500));
-- 邮件跟进记录
create table tba_gestrk (c_trkid serial primary key, c_trksta varchar(10), c_trkusr varchar(50), c_user varchar(50),
	c_mailadd varchar(200), c_maifrm varchar(200), c_subjct varchar(500), c_dtl text, c_senddate timestamp,
	c_filename varchar(1000), c_purpos varchar(500), c_ourvier varchar(500), c_ex5 varchar(1000), c_ex2 varchar(20),
	c_priority varchar(10), c_trkfolder varchar(50), c_salechanceid integer, c_direction varchar(1000), c_dtlid varchar(50));
-- 抄送信息
create table tba_ccinfo (c_user varchar(50), c_type varchar(1), c_trkid varchar(20));

-- 系统表（enter 连接池）
create table ts_mailparam (c_listno varchar(20), c_user varchar(50), c_type varchar(1), c_mailadd varchar(100),
	c_mailsmtpadd varchar(100), c_mailusr varchar(100), c_mailpsw varchar(100), c_mailsendusr varchar(100),
	c_mailsmtpsslflg varchar(1), c_mailsmtpport varchar(10), c_repmsgid varchar(200));
create sequence ts_mail_seq;
create table ts_mail (c_id integer primary key, c_user varchar(50), c_mailadd varchar(100), c_folder varchar(50),
	c_from text, c_copycc text, c_subject varchar(500), c_body text, c_filenam varchar(1000), c_size integer,
	c_secretflg varchar(1), c_senddate timestamp, c_plansenddate timestamp, c_needrtflag varchar(10),
	c_ex3 varchar(20), c_ex4 varchar(500), c_ex5 varchar(500), c_secretto text, c_priority varchar(10),
	c_trkfolder varchar(50), c_trksta varchar(10), c_nexttrk integer, c_salechanceid varchar(20),
	c_bodyid varchar(50), c_bodytold varchar(50), c_tasknum varchar(50), c_messageid varchar(200),
	dtstart varchar(20), dtend varchar(20), location varchar(200), scheduletype varchar(10),
	c_delflg varchar(1), c_returnflg varchar(1), c_replyflg varchar(1), c_transferflg varchar(1), c_msgremindflg varchar(10),
	c_references text);
-- 群发邮件正文
create table ts_mailbody (c_bodyid varchar(50), c_body text, c_mailid integer);
-- 写信时自动保存的邮件
create table ts_mailrealsave (c_id integer primary key);
-- 邮件模块：附加在正文末尾
create table ts_mailmodule (c_user varchar(50), c_type integer, c_module text);
create table ts_maillog (c_user varchar(50), c_mailadd varchar(100), c_type varchar(1), c_text varchar(1000),
	c_logdate timestamp);
create table ts_mailfilemsg (c_filename varchar(200), c_senddate timestamp, c_mailid varchar(20), c_bodyid varchar(50),
	c_mailadd text, c_user varchar(50), c_size varchar(20), c_direct varchar(10), c_type varchar(1));
create table ts_planDefine (c_creator varchar(50), c_creadate timestamp, c_usr varchar(50), c_cls varchar(1),
	c_bday varchar(10), c_bhour varchar(2), c_bminute varchar(2), c_eday varchar(10), c_ehour varchar(2),
	c_eminute varchar(2), c_awokeflg varchar(1), c_awokeday varchar(5), c_awokehour varchar(5),
	c_awokeminute varchar(5), c_title varchar(500), c_body text, c_planflg varchar(1), c_sort varchar(2),
	c_regularmode varchar(1), c_modetyp varchar(1), c_lastupddate timestamp, c_lastediter varchar(50),
	c_finista varchar(20), c_ex6 varchar(1), c_ex9 varchar(5), c_ex10 varchar(5));
-- 租户选项与用户设置
create table ts_opt (c_optcod varchar(50) primary key, c_optval varchar(500));
create table ts_usropt (c_user varchar(50), c_optcod varchar(50), c_optval varchar(500));
