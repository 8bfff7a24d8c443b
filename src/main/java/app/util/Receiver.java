/*
 * Callback that receives one text value, such as the stored wifi identifier.
 */
package app.util;

public interface Receiver
{
    void onReceive(String text);
}
