/*
 * Holds the fields of a fixed-width ASCII session header. reset sets the defaults, readFrom parses
 * a 61-byte record at a given offset, and writeTo writes the same fields in the same order.
 * Message type and capability are stored as protocol codes and exposed as zero-based indexes by
 * their getters and setters.
 */
package BelnoTix;

class SessionHeader {
	private String remoteCode;
	private String remotePassword;
	private String userData;
	private String sessionFlag;
	private String flagE;
	private String flagF;
	private String capability;
	private String secureFlag;
	/**
	 * Holds the code 1, 2, 4 or 5, not the index; the getter and setter translate to and from 0 to
	 * 3.
	 */
	private int messageType;
	private int bufferSize;
	private int creditLimit;
	private byte[] payload;

	public SessionHeader() {
		reset();
	}

	public void reset() {
		remoteCode = "";
		remotePassword = "";
		userData = "";
		sessionFlag = "Y";
		flagE = "N";
		flagF = "N";
		capability = "B";
		secureFlag = "N";
		messageType = 1;
		bufferSize = 2048;
		creditLimit = 99;
		payload = ProtocolConstants.DEFAULT_PAYLOAD;
	}

	public String getRemoteCode() {
		return remoteCode;
	}

	public String getRemotePassword() {
		return remotePassword;
	}

	public String getSessionFlag() {
		return sessionFlag;
	}

	/**
	 * Any unknown letter maps to 0, the same as B.
	 */
	public int getCapabilityIndex() {
		if (capability.equalsIgnoreCase("B"))
			return 0;
		if (capability.equalsIgnoreCase("S"))
			return 1;
		if (capability.equalsIgnoreCase("R"))
			return 2;
		return 0;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getCredit() {
		return creditLimit;
	}

	public int getMessageTypeIndex() {
		switch (messageType) {
		case 1:
			return 0;
		case 2:
			return 1;
		case 4:
			return 2;
		case 5:
			return 3;
		}
		// Any other code maps to 3, the index of code 5.
		return 3;
	}

	public boolean isSecure() {
		return isYes(secureFlag);
	}

	public void setRemoteCode(String remoteCode) {
		this.remoteCode = remoteCode;
	}

	public void setRemotePassword(String remotePassword) {
		this.remotePassword = remotePassword;
	}

	public void setSessionFlag(String sessionFlag) {
		this.sessionFlag = sessionFlag;
	}

	/**
	 * Any index other than 1 or 2 stores B.
	 */
	public void setCapability(int capabilityIndex) {
		if (capabilityIndex == 0)
			capability = "B";
		else if (capabilityIndex == 2)
			capability = "R";
		else if (capabilityIndex == 1)
			capability = "S";
		else
			capability = "B";
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setCredit(int credit) {
		this.creditLimit = credit;
	}

	public void setMessageType(int messageType) {
		switch (messageType) {
		case 0:
			this.messageType = 1;
			break;
		case 1:
			this.messageType = 2;
			break;
		case 2:
			this.messageType = 4;
			break;
		case 3:
			this.messageType = 5;
			break;
		// Out-of-range indexes store code 5.
		default:
			this.messageType = 5;
		}
	}

	public void setSecure(boolean secure) {
		secureFlag = toYesNo(secure);
	}

	private boolean isYes(String yesNo) {
		return yesNo.equalsIgnoreCase("Y");
	}

	private String toYesNo(boolean flag) {
		return flag ? "Y" : "N";
	}

	public boolean isHighType() {
		return (messageType >= 5) && isYes(secureFlag);
	}

	public void readFrom(byte[] buffer, int offset) {
		reset();

		// Byte 0 of the record is not read; writeTo writes X there. Type is at 1, the 25-byte code
		// at 2, the 8-byte password at 27, the 5-digit buffer size at 35, four flags at 40 to 43,
		// the 3-digit credit at 44, the secure flag at 47, 8 bytes of user data at 52 and one
		// payload byte at 60.
		messageType = Integer.parseInt(ByteRanges.ascii(buffer, offset + 1, 1));
		remoteCode = ByteRanges.ascii(buffer, offset + 2, 25).trim();
		remotePassword = ByteRanges.ascii(buffer, offset + 27, 8).trim();
		// Integer.parseInt throws NumberFormatException when a numeric field holds other
		// characters; fields read before it keep their new values.
		bufferSize = Integer.parseInt(ByteRanges.ascii(buffer, offset + 35, 5));
		capability = ByteRanges.ascii(buffer, offset + 40, 1).trim();
		flagE = ByteRanges.ascii(buffer, offset + 41, 1).trim();
		sessionFlag = ByteRanges.ascii(buffer, offset + 42, 1).trim();
		flagF = ByteRanges.ascii(buffer, offset + 43, 1).trim();
		creditLimit = Integer.parseInt(ByteRanges.ascii(buffer, offset + 44, 3));

		// For types below 5 the secure flag stays at the N set by reset.
		if (messageType >= 5) {
			secureFlag = ByteRanges.ascii(buffer, offset + 47, 1).trim();
		}

		userData = ByteRanges.ascii(buffer, offset + 52, 8).trim();
		payload = ByteRanges.copy(buffer, offset + 60, 1);
	}

	public void writeTo(FixedWidthWriter out) {
		out.write("X");
		out.write("" + messageType);
		out.write(remoteCode, 25, "Remote SSID code");
		out.write(remotePassword, 8, "Remote Password");
		out.write(bufferSize, 5, "Data Exchange Buffer Size");
		out.write(capability, 1, "Send/Receive Capabilities");
		out.write(flagE);
		out.write(sessionFlag);
		out.write(flagF);
		out.write(creditLimit, 3, "Credit");

		// Either branch fills offsets 47 to 51, with five reserved bytes or with the secure flag
		// plus four, so user data always starts at 52.
		if (messageType < 5) {
			out.write("", 5, "Reserved");
		} else {
			// In this branch messageType is at least 5, so isHighType comes down to the secure
			// flag.
			out.write(isHighType() ? "Y" : "N");
			out.write("", 4, "Reserved");
		}

		out.write(userData, 8, "User Data");
		out.write(payload);
	}

	public boolean isSendCapable() {
		return capability.equalsIgnoreCase("B") || capability.equalsIgnoreCase("R");
	}
}
