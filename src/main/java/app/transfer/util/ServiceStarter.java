package app.transfer.util;

/**
 * ReceiveServiceStarter under the name the receiver's connect screen uses
 * (ServiceStarter.ReceiveCallback, stop()).
 */
public class ServiceStarter extends ReceiveServiceStarter {
    public ServiceStarter(ReceiveCallback callback) {
        super(callback);
    }
}
