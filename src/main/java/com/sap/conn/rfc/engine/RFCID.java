/*
 * Declares named int constants, listed in ascending value order with no two sharing a value, so
 * each value maps back to exactly one name. Related names sit in numeric blocks that share a high
 * byte when written in hexadecimal.
 */
package com.sap.conn.rfc.engine;

/**
 * Every field of an interface is implicitly public, static and final, so the modifiers written
 * here add nothing. These constants are compile-time constants, so the compiler inlines their
 * values into referencing classes, and changing a value means recompiling every user.
 */
public abstract interface RFCID
{
  /**
   * Zero is the smallest value declared, and no other constant equals it.
   */
  public static final int NotUsed = 0;
  public static final int HostName = 2;
  public static final int SystemId = 3;
  public static final int Destination = 6;
  public static final int IpAddress = 7;
  public static final int CDestination = 8;
  public static final int CUserId = 9;
  public static final int CClient = 10;
  public static final int CSapRel = 11;
  public static final int TransactionId = 12;
  public static final int InstanceNr = 16;
  public static final int OwnType = 17;
  public static final int OwnRel = 18;
  public static final int KernelRel = 19;
  public static final int BestExtCP = 20;
  public static final int BestFrontCP = 21;
  public static final int BestGuiCP = 22;
  public static final int WanConn = 23;
  public static final int Ipv6Address = 24;
  /**
   * In hexadecimal, 257 through 262 are 0x0101 through 0x0106. The following entries up to 355
   * (0x0163) all keep the high byte 0x01.
   */
  public static final int Header = 257;
  public static final int FunctionName = 258;
  public static final int Protocol = 259;
  public static final int TermIoData = 260;
  public static final int ThUserKey = 261;
  public static final int UnicodeHeader = 262;
  public static final int UserId = 273;
  public static final int Client = 276;
  public static final int Language = 277;
  public static final int ScramblePW = 279;
  public static final int ScrTicket = 288;
  public static final int TicketStamp = 290;
  public static final int Information = 291;
  public static final int EnqueueKey = 293;
  public static final int PwState = 294;
  public static final int ThUserKeyExt = 295;
  public static final int ThClientId = 296;
  public static final int AliasUserID = 297;
  public static final int ProgramName = 304;
  public static final int ThClientIdEx = 305;
  public static final int MdmpCpList = 307;
  public static final int LogonClient = 308;
  public static final int LicenseNr = 309;
  public static final int DT_CONTEXT = 310;
  public static final int ScrTicketInt = 320;
  public static final int ScrTicketExt = 321;
  public static final int LoggedOnUser = 336;
  public static final int LoggedOnClient = 337;
  public static final int LoggedOnLanguage = 338;
  public static final int LoggedOnUserCategory = 339;
  public static final int CbRfcEncoding = 352;
  public static final int X509CertLogonWS = 355;
  /**
   * This block covers 0x0201 through 0x0213.
   */
  public static final int FieldName = 513;
  public static final int FieldValue = 515;
  public static final int FieldValueScr = 516;
  public static final int FieldIsSupl = 517;
  public static final int TypeStructA = 531;
  /**
   * These values run from 0x0301 to 0x0310, and the Delta entries that follow continue at 0x0330
   * through 0x0337.
   */
  public static final int TableName = 769;
  public static final int TableInfo = 770;
  public static final int TableContent = 771;
  public static final int TableCompr = 772;
  public static final int TableContLZ = 773;
  public static final int TableEndLZ = 774;
  public static final int TableUsedLen = 784;
  public static final int DeltaRequest = 816;
  public static final int DeltaConfirm = 817;
  public static final int DeltaLog = 818;
  public static final int DeltaLogMore = 819;
  public static final int DeltaData = 820;
  public static final int DeltaFull = 821;
  public static final int DeltaWithdraw = 822;
  public static final int DeltaTurnOff = 823;
  /**
   * This block has the high byte 0x04: 1025 is 0x0401 and 1107 is 0x0453.
   */
  public static final int Exception = 1025;
  public static final int ErrorMessage = 1026;
  public static final int SnapDump = 1027;
  public static final int T100Key = 1028;
  public static final int SystMsgv1 = 1041;
  public static final int SystMsgv2 = 1042;
  public static final int SystMsgv3 = 1043;
  public static final int SystMsgv4 = 1044;
  public static final int SystMsgid = 1045;
  public static final int SystMsgty = 1046;
  public static final int SystMsgno = 1047;
  public static final int CallStack = 1048;
  public static final int TraceComp = 1056;
  public static final int UseClassExceptions = 1057;
  public static final int ClassExceptionInfo = 1058;
  public static final int ClassException = 1059;
  public static final int ClassExceptionEnd = 1060;
  public static final int SystemIdServer = 1104;
  public static final int LicenseNrServer = 1105;
  public static final int InstanceNrServer = 1106;
  public static final int HostNameServer = 1107;
  /**
   * 1280 is 0x0500, and the entries up to 1315 (0x0523) share that high byte. The next group, 1639
   * to 1653, is 0x0667 to 0x0675.
   */
  public static final int Standard = 1280;
  public static final int SessionInfo = 1281;
  public static final int CallBack = 1282;
  public static final int DebugStop = 1283;
  public static final int ARFC_Agent = 1284;
  public static final int EnableIsSupl = 1298;
  public static final int ARFC_Agent_Off = 1299;
  public static final int Uuid = 1300;
  public static final int Dark_Session = 1305;
  public static final int RfcServerReset = 1314;
  public static final int RfcServerResetDone = 1315;
  public static final int Double_Time = 1639;
  public static final int Sso2Logon = 1648;
  public static final int Sso2 = 1649;
  public static final int X509Cert = 1650;
  public static final int ExtIdData = 1651;
  public static final int ExtIdType = 1652;
  public static final int SNCWithoutSSO = 1653;
  /**
   * 15362 and 15365 are 0x3C02 and 0x3C05.
   */
  public static final int XMLParameter = 15362;
  public static final int XMLData = 15365;
  /**
   * 16384 through 16388 are 0x4000 through 0x4004.
   */
  public static final int BasXmlInit = 16384;
  public static final int BasXmlSegment = 16385;
  public static final int BasXmlSegmentCompr = 16386;
  public static final int BasXmlFlush = 16387;
  public static final int BasXmlFinit = 16388;
  /**
   * 20480, 20481 and 20484 are 0x5000, 0x5001 and 0x5004.
   */
  public static final int CbRfcSegment = 20480;
  public static final int CbRfcLastSegment = 20481;
  public static final int OIDCIdToken = 20484;
  /**
   * 65535 is 0xFFFF, the largest value an unsigned 16-bit field can hold, and every other constant
   * here is smaller.
   */
  public static final int End = 65535;
}
