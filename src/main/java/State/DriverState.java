/*
 * Lists the states a driver can be in while on or off duty.
 */
package State;

public enum DriverState {
    OffDuty,
    JourneyStarted,
    CheckingRequest,
    WaitingForRequests,
    RequestAccepted,
    Arrived
}
