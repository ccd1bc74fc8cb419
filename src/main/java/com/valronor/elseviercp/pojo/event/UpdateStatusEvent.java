package com.valronor.elseviercp.pojo.event;

/**
 * An event used to track the update status through its various phases.
 */
public class UpdateStatusEvent {

    /**
     * This class does not check the value; its meaning is set by whoever posts the event.
     */
    public final int status;

    public UpdateStatusEvent(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "UpdateStatusEvent{" +
                "status=" + status +
                '}';
    }

}
