// Stand-in for the Google Play in-app billing helper: the items a user owns. The app reads
// nothing from it, and with no billing here nothing is ever owned.
package eltetor.smartsilent.util;

public class Inventory {
}
