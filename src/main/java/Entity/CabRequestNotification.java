/*
 * Plain holder that pairs a cab request id, kept as a string, with the time it was received.
 */
package Entity;

public class CabRequestNotification {
    public String id;
    public long receivedTimeStamp;

    public CabRequestNotification(String id, long receivedTimeStamp) {
        this.id = id;
        this.receivedTimeStamp = receivedTimeStamp;
    }
}
