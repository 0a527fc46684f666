/*
 * Holds the two header bytes, CLA and INS, of a command, plus a static table that maps every
 * CmdType to its header.
 */
package com.pax.kalai.d180.mis;

import java.util.Hashtable;

import com.pax.kalai.d180.mis.Enum.CmdType;

public class Cmd {

	public byte CLA;
	public byte INS;
	
	public static Hashtable<CmdType, Cmd> cmdTable;
	
	public Cmd(byte CLA,byte INS)
	{
		this.CLA = CLA;
		this.INS = INS;
	}
	

	
	/**
	 * Must run before cmdTable is read, because the field stays null until then. Each call builds
	 * a new table in which every entry has CLA 0x7E, with INS 0x11 through 0x18 following the
	 * CmdType order.
	 */
	public static void initCmdTable()
	{
		cmdTable = new Hashtable<CmdType, Cmd>();
		
		cmdTable.put(CmdType.GET_DEVICE_INFO,new Cmd((byte)0x7E,(byte)0x11));
		cmdTable.put(CmdType.LOAD_MASTER_KEY,new Cmd((byte)0x7E,(byte)0x12));
		cmdTable.put(CmdType.LOAD_WORKING_KEY,new Cmd((byte)0x7E,(byte)0x13));
		cmdTable.put(CmdType.WAITING_CARD,new Cmd((byte)0x7E,(byte)0x14));
		cmdTable.put(CmdType.MAG_CARD_PROCESS,new Cmd((byte)0x7E,(byte)0x15));
		cmdTable.put(CmdType.START_PBOC,new Cmd((byte)0x7E,(byte)0x16));
		cmdTable.put(CmdType.PBOC_ONLINE_PROCESS,new Cmd((byte)0x7E,(byte)0x17));
		cmdTable.put(CmdType.GET_CARD_NUMBER,new Cmd((byte)0x7E,(byte)0x18));
	}
	
	
}
