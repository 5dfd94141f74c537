package eltetor.smartsilent.utility;

// Same fields as an incoming caller: phone number and user name.
public class SmsNotSendCallerItem extends IncomingCallerItem {
}
