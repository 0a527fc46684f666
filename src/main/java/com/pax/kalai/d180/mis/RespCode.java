/*
 * Turns two-byte status codes into Chinese message strings through a static table.
 * initRespCodeTable must run first: respcodeArry is null until then, and getRespCodeMsg would
 * throw a NullPointerException. SUCCESS holds the success status 0x9000 as a short.
 */
package com.pax.kalai.d180.mis;

import java.util.Hashtable;

public class RespCode {

	/**
	 * As a short, 0x9000 is -28672, while the table keys are positive ints: getRespCodeMsg masks
	 * the code with 0xFFFF.
	 */
	public static short SUCCESS = (short)0x9000;
	public static Hashtable<Integer, String> respcodeArry ;
	
	
	public static void initRespCodeTable()
	{
		respcodeArry = new Hashtable<Integer, String>();
		respcodeArry.put(0x9000, "正确执行");
		respcodeArry.put(0x6581, "内存错误");//25985
		
		// Putting 0x9000 a second time only replaces the same entry, so the table keeps one
		// message per code.
		respcodeArry.put(0x9000, "正确执行");
		
		respcodeArry.put(0x6700, "命令长度错误");
		respcodeArry.put(0x6900, "不能处理");
		respcodeArry.put(0x6985, "使用条件不满足");
		respcodeArry.put(0x6A80, "数据域有误");
		respcodeArry.put(0x6A81, "功能不支持");
		
		respcodeArry.put(0x6A86, "P1P2参数有误");
		respcodeArry.put(0x6D00, "INS不支持或错误");
		respcodeArry.put(0x6E00, "无效CLA");
		respcodeArry.put(0x6F00, "数据无效");
		respcodeArry.put(0x6F01, "未输入PIN");
		respcodeArry.put(0x6F02, "用户取消");
		respcodeArry.put(0x6F03, "操作超时");
		respcodeArry.put(0x6F04, "FALLBACK");
		respcodeArry.put(0x6F05, "加密处理失败");
		respcodeArry.put(0x6FF0, "指令执行异常");
		respcodeArry.put(0x6FFE, "交易拒绝");
		respcodeArry.put(0x6FFF, "交易失败");
		respcodeArry.put(0x9403, "密钥索引不支持");
							
		// Codes 0xD001 to 0xD003 report failures in connecting to the terminal, communicating with
		// it, or parsing its reply.
		respcodeArry.put(0xD001,  "连接终端失败");
		respcodeArry.put(0xD002,  "与终端通讯失败");
		respcodeArry.put(0xD003,  "终端应答数据解析错误");
	}
	
	public static String getRespCodeMsg(int code){
		
		// Codes missing from the table return this default message, never null.
		String msg = "未知消息";
		code &= 0xFFFF;
		if(respcodeArry.get(code) != null){
			msg = respcodeArry.get(code);
		}
		
		return msg;
	}
}
