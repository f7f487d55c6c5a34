/*
 * Holds the fields of a binary packet header and builds one from raw bytes by big-endian decoding.
 * parseFromBytes reads the command type and id from bytes 0–3 and the body length from bytes
 * 12–15, skips bytes 4–11, and sets the reserved field to zero; toString shows each field in hex.
 */
package com.fenvitor.mosaic_mini.util;

public class MySocketHead {
	// 包头信息
	private int Length_Content; // 包体数据长度
	private int commandType; // 命令类型
	private int commandId;// 命令标识
	private int Reserved; // 保留字节

	public MySocketHead() {

	}

	public int getLength_Content() {
		return Length_Content;
	}

	public void setLength_Content(int length_Content) {
		Length_Content = length_Content;
	}

	public int getCommandType() {
		return commandType;
	}

	public void setCommandType(int commandType) {
		this.commandType = commandType;
	}

	public int getCommandId() {
		return commandId;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public int getReserved() {
		return Reserved;
	}

	public void setReserved(int reserved) {
		Reserved = reserved;
	}

	/**
	 * The array needs at least 16 bytes or indexing throws. Example: bytes 0x01, 0x02 give a
	 * command type of 1*256+2 = 258.
	 */
	public static MySocketHead parseFromBytes(byte[] LBHeadData) {
		MySocketHead lb = new MySocketHead();
		
		lb.setCommandType((LBHeadData[0] & 0xFF) * 256
				+ (LBHeadData[1] & 0xFF));
		lb.setCommandId((LBHeadData[2] & 0xFF) * 256
				+ (LBHeadData[3] & 0xFF));

		lb.setReserved(0);
		// If byte 12 is 0x80 or above, the int arithmetic wraps and the length comes out negative.
		lb.setLength_Content((LBHeadData[12] & 0xFF) * 256 * 256 * 256
				+ (LBHeadData[13] & 0xFF) * 256 * 256
				+ (LBHeadData[14] & 0xFF) * 256 + (LBHeadData[15] & 0xFF));

		return lb;
	}

	
	
	@Override
	public String toString() {
		return new StringBuffer()
		        .append("        commandType=0x")
				.append(MySocketUtil.toHexString(getCommandType(), 2))
				.append("\n")
				.append("         commandId=0x")
				.append(MySocketUtil.toHexString(getCommandId(), 2))
				.append("\n")
				.append("        Reserved=0x")
				.append(MySocketUtil.toHexString(getReserved(), 8))
				.append("\n")
				.append("        Length_Content=0x")
				.append(MySocketUtil.toHexString(getLength_Content(), 2))
				.toString();
	}
	
}
