/*
 * Holds app-wide constants and shared lists. Interface fields are implicitly public, static and
 * final, so every caller shares one copy of each.
 */
package eltetor.smartsilent;

import eltetor.smartsilent.utility.IncomingCallerItem;
import eltetor.smartsilent.utility.SmsNotSendCallerItem;
import eltetor.smartsilent.utility.UrgentCallerItem;

import java.util.ArrayList;

public interface AppGlobalProp {
    String[] ARR_LANG = {"hi_IN", "en_IN"};

    ArrayList<String> contactNames = new ArrayList<>();

    /**
     * The list references never change, but any code can add or remove their items.
     */
    ArrayList<UrgentCallerItem> urgentContactNumbers = new ArrayList<>();
    ArrayList<IncomingCallerItem> incomingContactNumbers = new ArrayList<>();
    ArrayList<SmsNotSendCallerItem> smsNotSentContactNumbers = new ArrayList<>();


    /**
     * Read once, when the interface is first initialized, from the app_id string resource.
     */
    String App_Id = MyApplication.getMyContext().getString(R.string.app_id);
}
