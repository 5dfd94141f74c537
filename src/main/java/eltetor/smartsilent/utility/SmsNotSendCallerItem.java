package eltetor.smartsilent.utility;

public class SmsNotSendCallerItem {
	private String phoneNumber;
	private String userName;

	public SmsNotSendCallerItem() {
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
