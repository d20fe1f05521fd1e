/**
 * Groups two address and message string pairs with a notice, a count and a price; it has no
 * behaviour.
 */
public final class TextRecord {
    public String freeAddress;
    public String freeMessage;
    public String address;
    public String message;
    public String notice;
    public int count;
    public int price;
}
