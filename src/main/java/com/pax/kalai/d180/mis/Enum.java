/*
 * Groups the nested enums the package shares: card types, PBOC result options, key types, and the
 * command types that Cmd keys its header table by.
 */
package com.pax.kalai.d180.mis;

public class Enum {

	static public enum CardType
	{
		MAGNETIC_CARD,
		IC_CARD,
		MAGNETIC_IC_CARD;
	}
	
	static public enum StartPBOCResultOption
	{
		APPROVED,
		DENIAL,
		FALLBACK,
		ONLINE;
	}
	
	static public enum KeyType
	{
		TDK,
		TPK,
		TAK;
		
	}
	
	static public enum CmdType
	{
		GET_DEVICE_INFO,
		LOAD_MASTER_KEY,
		LOAD_WORKING_KEY,
		WAITING_CARD,
		MAG_CARD_PROCESS,
		START_PBOC,
		PBOC_ONLINE_PROCESS,
		GET_CARD_NUMBER;

	}
}
